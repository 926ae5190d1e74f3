/*
 * Unpacks a zip archive entry by entry into a target directory, creating sub-directories and
 * copying each file's bytes through a 4 KB buffer. Each entry's path is resolved canonically and
 * checked by isInside before anything is written, and an entry outside the target aborts with an
 * IOException. An optional Canceler is polled at each entry. Streams are closed in finally blocks
 * even on failure.
 */
package it.selretor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Generic zip file management.
 */

public class ZipFiles {
   /**
    * Extract archive content to the destination directory.
    */

   public static void extract(
         File        source,
         File        targetDir
   ) throws IOException {
      // With no canceler, extraction only stops at the end of the archive.
      extract(source,targetDir,null);
   }  // extract


   /**
    * Extract archive content to the destination directory.
    */

   public static void extract(
         File        source,
         File        targetDir,
         Canceler    canceler
   ) throws IOException {
      Log.vv("ZipFiles: Extracting content from " + source.getAbsolutePath());

      ZipInputStream   stream = new ZipInputStream(new FileInputStream(source));
      try {
         Log.vv("ZipFiles: Zip stream opened");

         // The canonical form resolves ".." and links so isInside compares real locations; it is
         // computed once and reused for every entry.
         String   targetPath  = targetDir.getCanonicalPath();

         while (true) {
            ZipEntry                entry    = stream.getNextEntry();
            OutputStream            fileOut  = null;
            try {
               // Cancelling is checked after the next entry is read, so that entry and all later
               // ones are skipped; files already written stay on disk.
               if (entry == null  ||  (canceler != null   &&  canceler.shallCancel())) {
                  if (entry != null)
                     Log.vv("ZipFiles: Canceling");

                  Log.vv("ZipFiles: No more entries");
                  break;
               }

               if (entry.isDirectory()) {
                  //-----------------
                  // create sub-dir
                  //-----------------

                  File     outDir   = new File(targetDir,entry.getName());
                  // A name like "../x" resolves above targetDir, so this throws before any
                  // directory is made.
                  if (!isInside(targetPath,outDir))
                     throw new IOException("ZipFiles: Entry outside target dir: " + entry.getName());

                  Log.vv("ZipFiles: Creating dir " +outDir.getPath());
                  outDir.mkdirs();
               }

               else {
                  //------------------
                  // extract a file
                  //------------------

                  File     outFile  = new File(targetDir,entry.getName());
                  if (!isInside(targetPath,outFile))
                     throw new IOException("ZipFiles: Entry outside target dir: " + entry.getName());

                  Log.vv("ZipFiles: Extracting file " + outFile.getPath());
                  // Parent directories are created because an archive may list a file before, or
                  // without, its directory entry.
                  outFile.getParentFile().mkdirs();

                  fileOut  = new FileOutputStream(outFile);
                  byte[]         relayBuffer = new byte[0x1000];
                  while (true) {
                     // read returns -1 at the end of the current entry, so this loop copies
                     // exactly one file.
                     int      readBytes   = stream.read(relayBuffer);
                     if (readBytes < 0)
                        break;

                     fileOut.write(relayBuffer,0,readBytes);
                  }

                  // Nulling after close keeps the finally block from closing twice; if a write
                  // throws, finally closes the stream instead.
                  fileOut.close();
                  fileOut = null;
               }
            }

            finally {
               if (fileOut != null)
                  fileOut.close();
            }
         }  // for zip entries
      }

      finally {
         stream.close();
      }
   }  // extract


   /**
    * Whether the file resolves to the target directory or somewhere below it.
    */

   private static boolean isInside(
         String      targetPath,
         File        file
   ) throws IOException {
      String   path  = file.getCanonicalPath();
      // The appended separator keeps a sibling such as "/out2" from passing as inside "/out".
      return  path.equals(targetPath)  ||  path.startsWith(targetPath + File.separator);
   }  // isInside


   /**
    * Can be used to setup zip files extraction cancelation.
    */

   public static class Canceler {
      /**
       * Override this method to determine whether you want to continue zip file extraction.
       *
       * This base behaviour cancels immediately.
       */

      public boolean shallCancel() {
         // A plain Canceler therefore stops before any entry is extracted; subclasses override
         // this to decide.
         return true;
      }

   }  // Canceler class

}  // ZipFiles
