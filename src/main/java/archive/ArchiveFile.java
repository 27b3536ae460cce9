package archive;

import java.io.File;

/**
 * An entry of an archive: a stretch of a source file, ordered by offset.
 */
public class ArchiveFile implements Comparable
{
   public String name;
   public String extension;
   public File sourceFile;
   public ArchiveInput input;
   public long offset;
   public long length;


   public ArchiveFile(String name, String extension, File sourceFile,
                      ArchiveInput input, long offset, long length)
   {
      this.name = name;
      this.extension = extension;
      this.sourceFile = sourceFile;
      this.input = input;
      this.offset = offset;
      this.length = length;
   }

   public int compareTo(Object o)
   {
      return Long.compare(offset, ((ArchiveFile)o).offset);
   }
}
