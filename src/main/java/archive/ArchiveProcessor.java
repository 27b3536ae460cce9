package archive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Reads the entries of an archive and extracts them.
 */
public abstract class ArchiveProcessor
{
   protected ArchiveFile archiveFile;
   protected File outputDir;
   protected ProgressListener listener;


   /**
    * @param parent the processor of the archive that holds this one, or null
    */
   public ArchiveProcessor(ArchiveFile archiveFile, File outputDir,
                           ExtractionOptions options,
                           ArchiveProcessor parent,
                           ProgressListener listener)
   {
      this.archiveFile = archiveFile;
      this.outputDir = outputDir;
      this.listener = listener;
   }

   /**
    * Extracts the archive and returns the count of extracted files.
    */
   public int process() throws IOException
   {
      return extractFiles(readFiles());
   }

   protected abstract Collection readFiles() throws IOException;

   protected int extractFiles(Collection files) throws IOException
   {
      int i = 0;

      // Process each archive file.
      for (Iterator iter = files.iterator(); iter.hasNext();)
      {
         i += processFile((ArchiveFile)iter.next());
      }

      return i;
   }

   protected abstract int processFile(ArchiveFile archiveFile) throws IOException;

   protected abstract int extractFile(ArchiveFile archiveFile) throws IOException;

   /**
    * Returns the jpeg images in an archive file and puts the stretches
    * before, between and after them into localFiles.
    */
   public static Collection collectFiles(ArchiveFile archiveFile,
                                         ProgressListener listener,
                                         boolean verbose,
                                         boolean skipEmpty,
                                         Collection localFiles)
      throws IOException
   {
      Collection files = new ArrayList();

      long end = archiveFile.offset + archiveFile.length;
      long localStart = archiveFile.offset;
      long start = -1;
      int window = 0;

      archiveFile.input.seek(archiveFile.offset);
      for (long offset = archiveFile.offset; offset < end; offset++)
      {
         // Keep the last three bytes.
         window = ((window << 8) | archiveFile.input.readByte()) & 0xffffff;

         if (start < 0 && window == 0xffd8ff)
         {
            // The start of a jpeg image.
            start = offset - 2;
            window = 0;
         }
         else if (start >= 0 && (window & 0xffff) == 0xffd9)
         {
            // The end of the jpeg image.
            files.add(new ArchiveFile(archiveFile.name, ".jpeg",
                                      archiveFile.sourceFile, archiveFile.input,
                                      start, offset + 1 - start));
            addLocalFile(archiveFile, localStart, start, skipEmpty, localFiles);

            if (verbose)
            {
               listener.print("Found an image at " + start + ". ");
            }

            localStart = offset + 1;
            start = -1;
         }
      }

      addLocalFile(archiveFile, localStart, end, skipEmpty, localFiles);

      return files;
   }

   private static void addLocalFile(ArchiveFile archiveFile,
                                    long start, long end,
                                    boolean skipEmpty, Collection localFiles)
   {
      // Add the stretch of other data.
      if (!skipEmpty || end > start)
      {
         localFiles.add(new ArchiveFile(archiveFile.name, "",
                                        archiveFile.sourceFile, archiveFile.input,
                                        start, end - start));
      }
   }
}
