/*
 * Static file-system helpers with no shared state beyond the quote character. deleteFolder,
 * folderSize and addFolderToZip each walk a tree depth-first, recursing into subfolders from
 * listFiles. A plain file passed as the folder is handled too: listFiles returns null for it, so
 * only the final isFile branch applies. addFolderToZip passes one buffer to addFileToZip, which
 * names each entry relative to topFolder.
 */
package butler.server.main;

import butler.server.log.Reporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class FileUtils
{
  private static char quoteChar = '\'';
  
  public static boolean fileExists(String path, String fileName)
  {
    File df;
    // path and fileName are joined with no separator, so path must carry its own trailing
    // separator, e.g. "data/" + "x.db".
    return ((df = new File(path + fileName)).exists());
  }

  //---------------------------------------------------------------------------
  public static String deleteFolder(File folder)
  {
    String s = "OK";
    File[] files;
    
    if ((files = folder.listFiles()) != null)
    {
      for (int i=0; i<files.length; i++)
      {
        if (files[i].isDirectory())
        {
          // The nested result is not checked; if a subfolder is left non-empty, the delete of this
          // folder further down fails and reports instead.
          deleteFolder(files[i]);
        }

        else if (files[i].isFile())
        {
          //if cannot delete file - exit with a problem
          if (!files[i].delete())
          {
            Reporter.logError("Utils deleteFolder : cannot delete  = " + files[i].getName());
            // The first file that will not delete ends the walk; files already removed stay
            // removed, and the message names the folder, not the file.
            return ("* Utils deleteFolder : cannot delete  = " + folder.getName());
          }
        }
      }
    }
   
    // A directory deletes only once empty, so this runs after its contents; the result is "OK" or
    // a message starting with "*".
    if (!folder.delete())
    {
      Reporter.logError("Utils deleteFolder : cannot delete  = " + folder.getName());
      return ("* Utils deleteFolder : cannot delete  = " + folder.getName());
    }
    
    return(s);
  }
  
  //---------------------------------------------------------------------------  
  public static long folderSize(File folder)
  {
    long size = 0;
    File[] files;
    
    if ((files = folder.listFiles()) != null)
    {
      for (int i=0; i<files.length; i++)
      {
        if (files[i].isDirectory())
        {
          size += folderSize(files[i]);
        }

        else if (files[i].isFile())
        {
          size += files[i].length();
        }
      }
    }
    
    // Adds the length of a plain file passed directly; a missing path yields 0.
    if (folder.isFile())
      size += folder.length();
    
    return(size);
  }
    
  public static String escapeQuotes(String s)
  {
    if ((s != null) && (!s.isEmpty()))
    {
      StringBuilder sb = new StringBuilder(s);
      StringBuilder new_sb = new StringBuilder();
      
      for (int i=0; i<sb.length(); i++)
      {
        // Each quote is doubled, e.g. it's becomes it''s.
        if (sb.charAt(i) == quoteChar)
          new_sb.append(quoteChar);
        
        new_sb.append(sb.charAt(i));
      }
      
      return(new_sb.toString());
    }
    
    return(s); /*in case string was null of empty*/
  }
  
  //---------------------------------------------------------------------------
  
  //copies the entry of the jar into a temporary file, returns that file's path
  public static String extractJarEntry(String jarName, String entryName) throws IOException
  {
    ZipFile jar = new ZipFile(jarName);
    try
    {
      ZipEntry entry = jar.getEntry(entryName);
      if (entry == null)
        throw new FileNotFoundException(entryName + " is not in " + jarName);

      // The temp file outlives this call; the returned path is the caller's to use and remove.
      File temp = File.createTempFile("butler", ".tmp");
      InputStream in = jar.getInputStream(entry);
      Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
      in.close();
      return(temp.getPath());
    }
    finally
    {
      jar.close();
    }
  }
  
  //---------------------------------------------------------------------------
  
  public static void addFolderToZip(File folder, File topFolder, ZipOutputStream zipOut) throws IOException 
  {
    File[] files = folder.listFiles();
    // This buffer is used for every file at this level; each recursive call allocates its own.
    byte[] buf = new byte[8192];
    
    if (files != null)
    {
      for (int i=0; i<files.length; i++)
      {
        if (files[i].isDirectory())
        {
          addFolderToZip(files[i], topFolder, zipOut);
        }

        else if (files[i].isFile())
        {
          addFileToZip(files[i], topFolder, zipOut, buf);
        }
      }
    }
    
    if (folder.isFile())
          addFileToZip(folder, topFolder, zipOut, buf);  
  }
 
  private static void addFileToZip(File file, File topFolder, ZipOutputStream zipOut, byte[] buf) throws IOException
  {
    //skip files whose absolute path ends with ".zip"
    String name = file.getAbsolutePath();
    // Skips any file whose last four path characters are exactly ".zip".
    if (name.substring(name.length()-4).equals(".zip"))
      return; /*can't have zip files zipped*/
    
    int len;          
    FileInputStream in = new FileInputStream(file);
    try
    {
      // The entry name drops topFolder's path plus one separator, e.g. topFolder "data" and file
      // "data/app/x.db" give "app/x.db"; putNextEntry closes the previous entry.
      zipOut.putNextEntry(new ZipEntry(file.getPath().
              substring(topFolder.getPath().length()+1))); 
    
      while (-1 != (len = in.read(buf)))
      {
        zipOut.write(buf, 0, len);
      }
    }
    finally
    {
      in.close();
    }
  }  
}
