package archive;

import java.io.File;

/**
 * An archive entry that holds a text.
 */
public class StringFile extends ArchiveFile
{
   public String text;


   public StringFile(String name, String extension, File sourceFile,
                     ArchiveInput input, long offset, long length)
   {
      super(name, extension, sourceFile, input, offset, length);
   }
}
