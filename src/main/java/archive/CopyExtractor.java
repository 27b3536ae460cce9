/*
 * Writes one archive entry's byte range to a file in the output directory, named by the entry's
 * name plus extension, through the file handling of FileExtractor.
 */
package archive;

import java.io.File;
import java.io.IOException;

/**
 * Copies the bytes of an archive entry to a file.
 */
public class CopyExtractor extends FileExtractor
{
   private final ArchiveFile archiveFile;


   public CopyExtractor(ArchiveFile archiveFile, File toDir,
                        ProgressListener listener)
   {
      super(archiveFile.sourceFile, toDir, listener);

      this.archiveFile = archiveFile;
   }

   @Override
   protected int doExtract() throws IOException
   {
      // If the output file cannot be opened, nothing is copied and the entry counts as zero
      // extracted files.
      if (!createFile(archiveFile.name + archiveFile.extension))
      {
         return 0;
      }

      // Copy the entry's bytes.
      archiveFile.input.seek(archiveFile.offset);
      for (long n = 0; n < archiveFile.length; n++)
      {
         output.write(archiveFile.input.readByte());
      }

      // Flushes, closes and reports the file before the count of one goes back to extract.
      finish(true);

      return 1;
   }
}
