/*
 * Stores and checks the server's license inside the running jar itself. The license record is an
 * entry holding a copy of another class's bytes, then a fixed marker string, then encoded license
 * text. startEnforcer finds the jar and calls readLicenseFromJar, which either finds such a record
 * and hands it to checkTheLicense, or calls startTrial to write a fresh trial record. activate
 * checks a 16-character key and rewrites the record as activated. Results are kept in static
 * ServerConfig fields that later calls read, so startEnforcer must run before activate or
 * getTrialDaysLeft.
 */
package butler.server.session;

import butler.server.admin.Codec;
import butler.server.log.Reporter;
import butler.server.main.Main;
import butler.server.main.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class Enforcer
{
  /**
   * Separates the copied class bytes from the encoded license text; readLicenseFromJar compares
   * the first bytes after the copy with it, and checkTheLicense skips exactly its length.
   */
  private static String magicString = "System.out.println";     // string written between class and license
  /**
   * Length of the trial period in days, added to the trial start time by getTrialDaysLeft.
   */
  private static int trialDays = 30; 

  public static void startEnforcer()
  {
    try{
        String fileName;        
        URL pureURL;
        // The code source location of Main is the jar path when packaged, or a directory
        // otherwise; the path is kept in registrationCompany so activate can reopen the same jar
        // later.
        fileName = (pureURL = Main.class.getProtectionDomain().getCodeSource().getLocation()).getFile().toString();
        ServerConfig.registrationCompany = fileName;
        // Any path containing ".jar" counts as a packaged run.
        if(fileName.contains(".jar")){      
           readLicenseFromJar(fileName);            
        }
        else{
            // not running from a jar
            ServerConfig.licenseType = "LOCAL";
        } 
      }
      catch(Exception ex){
          Reporter.logError("Enforcer : startEnforcer : "+ex);
      }     
  }
  
  /**
   * Alternates characters taken from both ends of the value: first, last, second, second to last,
   * and so on for eight pairs, so "ABCDEFGHIJKLMNOP" gives "APBOCNDMELFKGJHI". The value needs at
   * least 8 characters.
   */
  private static String interleave(String value)
  {
     StringBuilder myValue = new StringBuilder();
     for(int i=0; i<8; i++)
     {
        myValue.append(value.charAt(i));
        myValue.append(value.charAt(value.length()-i-1));
     }
     return myValue.toString();
  }
  
  /**
   * Inverse of interleave for a 16-character value: even positions give the first half in order,
   * and odd positions give the second half reversed, so "APBOCNDMELFKGJHI" turns back into
   * "ABCDEFGHIJKLMNOP".
   */
  private static String deinterleave(String value)
  {
     StringBuilder myValue = new StringBuilder(value);
     StringBuilder left = new StringBuilder();
     for(int i=0; i<8; i++)
     {
        left.append(myValue.charAt(i<<1));     // i*2     
     }
     StringBuilder right = new StringBuilder();       
     for(int i=0; i<8; i++)
     {
        right.append(myValue.charAt((i<<1)+1));   // i*2+1
     }
     // Odd positions hold the second half starting from its end, so reversing restores its order.
     right.reverse();
     left.append(right);
     return left.toString();
  }
  
  /**
   * Collects and sorts the entry names, then picks the entry the license lives in. If that entry's
   * size is larger than the entry sorted just before it, the extra bytes are read as marker plus
   * license; otherwise a trial is started.
   */
  public static void readLicenseFromJar(String fileName)
  {
      try{
        byte[] classBytes;          // bytes of the last class in the zip
        String lastFileName;
        int lastIndex;              // index of the last class
        ZipFile zipFile = new ZipFile(fileName);
        Enumeration enumer = zipFile.entries();
        ArrayList <String> fileList = new ArrayList<>();
        while(enumer.hasMoreElements())
        {
          ZipEntry zipEntry = (ZipEntry)(enumer.nextElement());
          String zipEntryName = zipEntry.getName();
          // Matches any name containing "class", not only names ending in ".class".
          if(zipEntryName.contains("class"))
          {
             fileList.add(zipEntryName);
          }
        }
        // Exchange sort: position i is swapped with every later, smaller name, leaving the list in
        // ascending String order.
        for(int i=0; i<fileList.size()-1; i++)
        {
          for(int l=i; l<fileList.size(); l++)
          {
             String val1 = fileList.get(i);
             String val2 = fileList.get(l);
             if(val2.compareTo(val1)< 0)
             {
                fileList.set(i, val2);
                fileList.set(l, val1);
             }
          }
        }
        // The directory of the smallest class name is taken as the package that holds the license
        // entry.
        ZipEntry zeFirstEntry = zipFile.getEntry(fileList.get(0));
        String packageName = zeFirstEntry.getName();
        int lastSlash = packageName.lastIndexOf("/");
        String subpart = packageName.substring(0,lastSlash);
        String lastClass="";
        lastIndex = 0;
        // Walks forward until the first name outside that package and takes the name just before
        // it. If no such name is met before the final element, no break happens and lastIndex
        // stays 0.
        for(int i=0; i<fileList.size()-1; i++)
        { 
          if(fileList.get(i).contains(subpart))
          {            
          }
          else
          {
            lastClass = fileList.get(i-1);
            lastIndex = i-1;
            break;
          }
        }
        // Names a new entry by bumping the last character of the simple class name, so "Abc"
        // becomes "Abd". A last character of 'z' or above is replaced by "za", so "Abz" becomes
        // "Abza".
        String className = lastClass.substring(lastClass.lastIndexOf("/")+1, lastClass.indexOf(".class"));
        char lastChar = className.charAt(className.length()-1);
        String beginning = className.substring(0, className.length()-1);        
        String newClass;
        if(lastChar>='z')
            newClass = beginning+"za";
        else
            newClass = beginning+(char)(lastChar+1);
        newClass = subpart+"/"+newClass+".class";
        // With lastIndex 0 there is no earlier class to compare sizes with, so a trial record is
        // written.
        if(lastIndex==0)    // no other classes
        {
            startTrial(lastClass, newClass, zipFile);
            return;
        }
        ZipEntry zeFirst = zipFile.getEntry(lastClass);
        ZipEntry zeSecond = zipFile.getEntry(fileList.get(lastIndex-1));
        // The license entry is the earlier entry's bytes plus extra bytes, so it must be strictly
        // larger; otherwise no license is present yet.
        if(zeFirst.getSize() <= zeSecond.getSize())
        {
            startTrial(lastClass, newClass, zipFile);
            return;
        }
        classBytes = readZipEntryInFull(zipFile, zeFirst);
        // The copied prefix is as long as the earlier entry. For sizes 1200 and 1300, delta is the
        // 100 bytes starting at offset 1200.
        int sizeLastClass = (int) ((zeSecond.getSize()));
        byte[] delta = new byte[(int) (zeFirst.getSize() - zeSecond.getSize())];
        System.arraycopy(classBytes, sizeLastClass, delta, 0, delta.length);
        try {
          // If delta is shorter than the marker, arraycopy throws and the catch below starts a
          // trial.
          byte[] buf = new byte[magicString.length()];
          System.arraycopy(delta, 0, buf, 0, magicString.length());
          String sECRET = new String(buf);
          if(sECRET.equals(magicString))
          {          
            // registrationEmail gets the license entry name and registrationPhone the entry whose
            // bytes it copies; activate passes both back to addReplaceLicenseClass.
            ServerConfig.registrationEmail = lastClass;        // class to be changed ergo class with secret license
            ServerConfig.registrationPhone = zeSecond.getName();
            checkTheLicense(delta);
          }
          else{
            startTrial(lastClass, newClass, zipFile); 
          }  
        } catch (Exception ex) {
            Reporter.logError("Enforcer : extractJarEntries : error decoding the magic string. Not a license");
            startTrial(lastClass, newClass, zipFile); 
        }      
      }
      catch(Exception ex){
          Reporter.logError("Enforcer : extractJarFiles : "+ex);
      }
  }
  
  /**
   * Decodes the text after the marker with Codec.decode. Field 1 is the trial start time in
   * milliseconds and field 2 the license type, matching the records built in startTrial and
   * activate. Any type other than TRIAL or ACTIVATED is switched to TRIAL, and a decoding error
   * sets "LICENSE CORRUPTED".
   */
  private static void checkTheLicense(byte[] license)
  {
  	try
  	{
            byte[] buf = new byte[license.length-magicString.length()];
            System.arraycopy(license, magicString.length(), buf, 0, buf.length);
            String licenseValue = new String(buf);
            String[] ret = Codec.decode(licenseValue, -1);
            ServerConfig.registrationName = ret[1];   
            ServerConfig.licenseType = ret[2];
            ServerConfig.licenseDetails = "";
            if(ret[2].equals("TRIAL"))
            {
                System.out.println("Server is on TRIAL... Days left "+Enforcer.getTrialDaysLeft());
                // An ended trial only prints a notice here; licenseType stays TRIAL.
                if(Enforcer.getTrialDaysLeft()<=0){
                    System.out.println("Trial is over. Please buy a license at www.license-shop.example");
                    System.out.println("You may login only to AdminApplication to input the license");
                    return;
                }
                return;
            }
            if(ret[2].equals("ACTIVATED")){
                System.out.println("Server is ACTIVATED");
                return;
            }
            System.out.println("Server status is CORRUPTED. Switching to TRIAL.");
               ServerConfig.licenseType = "TRIAL";
               return;
  	}
  	catch(Exception e)
  	{
   	   Reporter.logError("Enforcer : checkTheLicense : "+e);
           ServerConfig.licenseType = "LICENSE CORRUPTED";     ServerConfig.licenseDetails = "";
  	}  		
  }
  
  /**
   * Counts days from now until trial start plus trialDays by stepping a copy of today forward one
   * day at a time, so a partial day counts as whole. A remaining 4.5 days gives 5, and an ended
   * trial gives 0. ACTIVATED returns 0, and an unparsable start time returns -1.
   */
  public static int getTrialDaysLeft(){
      if(ServerConfig.licenseType.equals("ACTIVATED"))
          return 0;
      try{
            long start = Long.parseLong(ServerConfig.registrationName);
            GregorianCalendar begin = new GregorianCalendar(); begin.setTimeInMillis(start);
            begin.add(Calendar.DAY_OF_YEAR, trialDays);
            long now = System.currentTimeMillis();
            GregorianCalendar tday = new GregorianCalendar(); tday.setTimeInMillis(now);
            int days = 0;
            while(begin.compareTo(tday)>0){
                tday.add(Calendar.DAY_OF_YEAR, 1);
                days ++;
            }
            return days;
        } catch(Exception hy){
      }
      return -1;
  }
  
  private static byte[] readZipEntryInFull(ZipFile jar, ZipEntry zipEntry){
     // Sized by the entry's declared uncompressed size; the loop repeats because one read may
     // return fewer bytes than asked. Returns null on error.
     byte[] data = new byte[(int)zipEntry.getSize()];        // map the file from the byte array
     try{
         InputStream is = jar.getInputStream(zipEntry);
         int offset = 0;
         int numRead = 0;
         while (offset < data.length && (numRead=is.read(data, offset, data.length-offset)) >=0) {
             offset += numRead;
         }	
         is.close();
         return data;
     }
     catch(Exception e){
         Reporter.logError("Enforcer : readZipEntryInFull : zipFile = "+jar.getName()+" zipEntry = "+zipEntry.getName()+" : e = "+e);
         return null;
     }
  }
  
  /**
   * Builds a ten-field record whose field 1 is the current time as trial start and field 2 is
   * "TRIAL", with filler text elsewhere. It encodes the record and writes it into the jar as entry
   * nFile, built from oFile's bytes.
   */
  private static void startTrial(String oFile, String nFile, ZipFile jar){
      String[] record = new String[10];
      for(int i=0; i<record.length; i++)
          record[i] = " line"+i;
      record[0] = "0000000000000";
      record[1] = ""+System.currentTimeMillis();
      record[2] = "TRIAL";
      String tlic = Codec.encode(record);     // encode the trial license
      ServerConfig.licenseType = record[2];
      addReplaceLicenseClass(oFile, nFile, jar,tlic.getBytes());     
  }
  
  /**
   * Rebuilds the whole jar in memory: every entry except nFile is copied, then nFile is written as
   * oFile's bytes, the marker and the license. The result is written over the jar file and the
   * process exits with status 1111, so a caller continues only if an exception was caught here.
   */
  private static void addReplaceLicenseClass(String oFile, String nFile, ZipFile jar, byte[] license){
      byte[] zipFile = readZipEntryInFull(jar, jar.getEntry(oFile));     
      String jarName = jar.getName();
     byte[] buffer = new byte[1<<22];    
     try{
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       JarOutputStream jos = new JarOutputStream(baos);

       int bytesRead = 0;
       ZipFile zipFileToStudy = jar;
       Enumeration e = jar.entries();
       byte flag=0;
       while(e.hasMoreElements())
       {
           ZipEntry  ze = (ZipEntry)e.nextElement();

           // Dropping an existing nFile replaces it; finding one means an existing license is
           // being overwritten, which is reported as activation.
           if(ze.getName().equals(nFile)){
               flag = 1;       // activation
           }
           else{ 
             InputStream is = zipFileToStudy.getInputStream(ze);
             bytesRead = 0;

             jos.putNextEntry(ze);
             while ( (bytesRead = is.read(buffer, 0, buffer.length)) != -1 ){
                jos.write(buffer, 0, bytesRead);
             }
             is.close();
           }
       }
       jos.putNextEntry(new ZipEntry(nFile));       // add the license class
       jos.write(zipFile); jos.write(magicString.getBytes());
       jos.write(license);
       jos.flush();
       jos.close();
       if(flag==1){
           System.out.println("Server has been ACTIVATED");
       }
       else{
           System.out.println("TRIAL Started Today");
       }
       // Mode "rwd" writes file content synchronously; setLength drops leftover bytes when the new
       // jar is shorter than the old one.
       RandomAccessFile raFile = new RandomAccessFile(jarName, "rwd");        
       raFile.write(baos.toByteArray());       // modified jar
       raFile.setLength(baos.size());
       raFile.close();       
       System.exit(1111);
    }
    catch(Exception ex){
     Reporter.logError("Enforcer : addReplaceLicenseClass : e = "+ex);
    }    
  }
  
  /**
   * Accepts a 16-character key whose deinterleaved form is four 4-digit numbers that are all
   * distinct and satisfy a²+b² = c²+d². For example, 0001, 0008, 0004 and 0007 pass, since 1+64 =
   * 16+49 = 65.
   */
  public static boolean activate(String crypt){
      if(crypt==null || crypt.length()!=16)
          return false;        
      String dcrypt = deinterleave(crypt);        // decrypted string
      String decol = dcrypt.substring(0,4);
      String dnum2 = dcrypt.substring(4,8);
      String dnum3 = dcrypt.substring(8,12);
      String dnum4 = dcrypt.substring(12);
      try
      {
        int num1 = Integer.parseInt(decol);
        int num2 = Integer.parseInt(dnum2);
        int num3 = Integer.parseInt(dnum3);
        int num4 = Integer.parseInt(dnum4);
        boolean distinct = (num1!=num2 && num1!=num3 && num1!=num4 && num2!=num3 && num2!=num4 && num3!=num4);        
        int sqsum1 = num1*num1 + num2*num2;
        int sqsum2 = num3*num3 + num4*num4;
        if(distinct && sqsum1==sqsum2)
        {
          try
          {
            // Reopens the jar recorded by startEnforcer and rewrites the entries recorded by
            // readLicenseFromJar, keeping the original trial start time in field 1.
            String myFile = ServerConfig.registrationCompany;
            JarFile jFile = new JarFile(myFile);
            String[] record = new String[10];
            for(int i=0; i<record.length; i++)
                record[i] = " line"+i;
            record[0] = "0000000000000";
            record[1] = ServerConfig.registrationName;
            record[2] = "ACTIVATED";
            String tlic = Codec.encode(record);     // encode the activated license
            ServerConfig.licenseType = record[2];
            byte[] toClass = tlic.getBytes();            
            addReplaceLicenseClass(ServerConfig.registrationPhone, ServerConfig.registrationEmail, jFile, toClass);                
            // Reached only if addReplaceLicenseClass returned without ending the process.
            return true;            
          }
          catch(Exception ekse){
              Reporter.logError("Error when activating : "+ekse);
          }
        }
        return false;
      }
      catch(Exception e){
        Reporter.logError("Enforcer : activate : e = "+e);
      }
      return false;
  }
}
