package butler.server.admin;

/**
 * Protocol strings shared by both ends of the connection. They travel over the wire and are
 * compared verbatim. FeedbackConnection matches "BDCP 1.0" and "Feedback Ping" as literals, and
 * DocsCommands sends "Content Changed" and writes to "maintable" as literals. A value changed here
 * must also change at those places, or the two copies stop matching.
 */
public final class CommandNames {
    
    /**
     * Every request frame starts with a line beginning with this tag. FeedbackConnection.run
     * checks for the same text at position 0 and ignores any other line, so the two must stay
     * identical.
     */
    private static String protocolTag = "BDCP 1.0";
    
    // *******************************************************************************************************
    // ****************************************** SO, WHAT COULD WE DO? *********************************************
    // *******************************************************************************************************
    
    private static String signInCommand = "Sign in";
    /**
     * A command name arrives as params[0] of a decoded request and is matched by exact,
     * case-sensitive string comparison. Only "Feedback Ping" is also echoed back as reply[0].
     */
    private static String logonCommand = "Logon";
    /**
     * Markers such as "Content Changed" go out as reply[0] of a broadcast frame, and table names
     * such as "maintable" are used inside double quotes in SQL. A quoted identifier keeps its
     * case, so these spellings must match the stored tables exactly.
     */
    private static String signOutCommand = "Sign out";
    
    // "No Starting Layer"
    private static String noStartingLayerMessage = "No Starting Layer";
    
    // "Add Sprav Record"
    private static String addSpravRecordCommand = "Add Sprav Record";
    
    // "Append Sprav Record"
    private static String appendSpravRecordCommand = "Append Sprav Record";
    
    // "Read Sprav Content"
    private static String readSpravContentCommand = "Read Sprav Content";
    
    // "Save Sprav Design"
    private static String saveSpravDesignCommand = "Save Sprav Design";
    
    // "Read Sprav Design"
    private static String readSpravDesignCommand = "Read Sprav Design";
    
    // "Create Sprav Content"
    private static String createSpravContentCommand = "Create Sprav Content";
    
    // "Delete All Sprav Content"
    private static String deleteAllSpravContentCommand = "Delete All Sprav Content";
    
    // "Replace Sprav Record"
    private static String replaceSpravRecordCommand = "Replace Sprav Record";
    
    // "Save Sorted Content"
    private static String saveSortedContentCommand = "Save Sorted Content";
    
    // "Delete Sprav Record"
    private static String deleteSpravRecordCommand = "Delete Sprav Record";
    
    // "Change Sprav Record Order"
    private static String changeSpravRecordOrderCommand = "Change Sprav Record Order";
    
    // "Save Menu Design"
    private static String saveMenuDesignCommand = "Save Menu Design";
    
    // "Read Menu Design"
    private static String readMenuDesignCommand = "Read Menu Design";
    
    // "Start Long Transaction"
    private static String startLongTransactionCommand = "Start Long Transaction";
    
    // "Commit Long Transaction"
    private static String commitLongTransactionCommand = "Commit Long Transaction";
    
    // "Rollback Long Transaction"
    private static String rollbackLongTransactionCommand = "Rollback Long Transaction";
    
    // "Lock Layer For Construction"
    private static String lockLayerForConstructionCommand = "Lock Layer For Construction";
    
    // "Release Layer Lock"
    private static String releaseLayerLockCommand = "Release Layer Lock";
    
    // "Check Name For Duplicates"
    private static String checkNameForDuplicatesCommand = "Check Name For Duplicates";
    
    // "Delete Layer"
    private static String deleteLayerCommand = "Delete Layer";
    
    // Feedback Ping Command
    private static String feedbackPingCommand = "Feedback Ping";
    
    // Upload Image Command
    private static String uploadImageCommand = "Upload Image";
    
    // Download Image Command
    private static String downloadImageCommand = "Download Image";
    
    // Download File Command
    private static String downloadFileCommand = "Download File";
    
    // "Lock Record To Edit"
    private static String lockRecordToEditCommand = "Lock Record To Edit";
    
    // "Unlock Record To Edit"
    private static String unlockRecordToEditCommand = "Unlock Record To Edit";
    
    // "Report Changing Layer"
    private static String reportChangingLayerCommand = "Report Changing Layer";
    
    // "Enter Lock State Changed"
    private static String enterLockStateChangedCommand = "Enter Lock State Changed";
    
    // "Get Enter Lock Owners"
    private static String getEnterLockOwnersCommand = "Get Enter Lock Owners";
    
    // "Get Edit Lock Owners"
    private static String getEditLockOwnersCommand = "Get Edit Lock Owners";
    
    // "Get People Online"
    private static String getPeopleOnlineCommand = "Get People Online";
    
    // "Get People Online Extended"
    private static String getPeopleOnlineExtendedCommand = "Get People Online Extended";
    
    // "Save Docs Design"
    private static String saveDocsDesignCommand = "Save Docs Design";
    
    // "Read Docs Design"
    private static String readDocsDesignCommand = "Read Docs Design";
    
    // "Create Docs Content"
    private static String createDocsContentCommand = "Create Docs Content";
    
    // "Add Docs Record"
    private static String addDocsRecordCommand = "Add Docs Record";
    
    // "Read Docs Content"
    private static String readDocsContentCommand = "Read Docs Content";
    
    // "Save Custom Design"
    private static String saveCustomDesignCommand = "Save Custom Design";
    
    // "Read Custom Design"
    private static String readCustomDesignCommand = "Read Custom Design";
    
    // "Save Text Design"
    private static String saveTextDesignCommand = "Save Text Design";
    
    // "Read Text Design"
    private static String readTextDesignCommand = "Read Text Design";
    
    // "Save Text Content"
    private static String saveTextContentCommand = "Save Text Content";
    
    // "Read Text Content"
    private static String readTextContentCommand = "Read Text Content";
    
    // "Get Log"
    private static String getLogCommand = "Get Log";
    
    // "Get Runtime Info"
    private static String getRuntimeInfoCommand = "Get Runtime Info";
    
    // "Stop Server"
    private static String stopServerCommand = "Stop Server";
    
    // "Start Server"
    private static String startServerCommand = "Start Server";
    
    // "Restart Server"
    private static String restartServerCommand = "Restart Server";
    
    // "Shut Down Server"
    private static String shutDownServerCommand = "Shut Down Server";
    
    // "Create Application"
    private static String createApplicationCommand = "Create Application";
    
    // "Remove Application"
    private static String removeApplicationCommand = "Remove Application";
    
    // "Get Application Size"
    private static String getApplicationSizeCommand = "Get Application Size";
    
    // "Remove Session"
    private static String removeSessionCommand = "Remove Session";
    
    // "Remove Name From DB"
    private static String removeNameFromDbCommand = "Remove Name From DB";
    
    // "Check The License"
    private static String checkLicenseCommand = "Check The License";
    
    // "Backup DB"
    private static String backupDbCommand = "Backup DB";
    
    // -----маркеры--------------------------------------
    // "Content Changed"
    private static String contentChangedMessage = "Content Changed";
    
    // "Design Changed"
    private static String designChangedMessage = "Design Changed";
    
    // ----имена таблиц----------------------------------------------------------------------
    // "maintable"
    private static String mainTableName = "maintable";
    // "namestable"
    private static String namesTableName = "namestable";
    // "definitions"
    private static String definitionsTableName = "definitions";
    // "images"
    private static String imagesTableName = "images";
    // "texts"
    private static String textsTableName = "texts";
    
    // ----имена значений----------------------------------------------------------------------
    // "Starting Layer"
    private static String startingLayerName = "Starting Layer";
    // "Default Layer"
    
    private static String defaultLayerName = "Default Layer";
    // "Default Access"
    private static String defaultAccessName = "Default Access";
    // "Menu Layer"
    private static String menuLayerName = "Menu Layer";
    // "Table Layer"
    private static String tableLayerName = "Table Layer";
    // "Docs Layer"
    private static String docsLayerName = "Docs Layer";
    // "Options Layer"
    private static String optionsLayerName = "Options Layer";
    // "Custom Layer"
    private static String customLayerName = "Custom Layer";
    
    // "admin"
    private static String adminRole = "admin";
    //"owner"
    private static String ownerRole = "owner";
    //"user"
    private static String userRole = "user";
    //"BCRUD"
    private static String bcrudAccessMask = "BCRUD";
    //"BCRUD"
    private static String bcrudDefaultMask = "BCRUD";
    
    /**
     * Instances carry no state; every value is a static field.
     */
    public CommandNames() {
    }
}
