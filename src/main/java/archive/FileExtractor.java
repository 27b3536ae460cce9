package archive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Extracts a source file, or a part of it, to files in a directory.
 */
public abstract class FileExtractor
{
   private final File toDir;
   private final ProgressListener listener;

   private File file;

   protected OutputStream output;


   /**
    * @param sourceFile the file that is extracted from
    */
   public FileExtractor(File sourceFile, File toDir, ProgressListener listener)
   {
      this.toDir = toDir;
      this.listener = listener;
   }

   public int extract() throws IOException
   {
      return doExtract();
   }

   /**
    * Writes the extracted files and returns their count.
    */
   protected abstract int doExtract() throws IOException;

   protected boolean createFile(String name)
   {
      // Open the output file.
      file = new File(toDir, name);
      try
      {
         output = new BufferedOutputStream(new FileOutputStream(file));
      }
      catch (IOException e)
      {
         return false;
      }

      return true;
   }

   protected void finish(boolean report) throws IOException
   {
      output.flush();
      output.close();

      if (report)
      {
         listener.print("Extracted \"");
         listener.print(file.getName());
         listener.print("\".");
         listener.println();
      }
   }
}
