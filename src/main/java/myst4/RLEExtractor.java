package myst4;

import archive.ArchiveFile;
import archive.FileExtractor;
import archive.ProgressListener;

import image.PNGEncoder;

import java.io.File;
import java.io.IOException;

/**
 * RLE file extractor.
 */
public class RLEExtractor extends FileExtractor
{
   private final ArchiveFile archiveFile;


   public RLEExtractor(ArchiveFile archiveFile,
                       File toDir,
                       ProgressListener listener)
   {
      super(archiveFile.sourceFile, toDir, listener);

      this.archiveFile = archiveFile;
   }

   @Override
   protected int doExtract() throws IOException
   {
      // Read the header tag (ubi/b0-l).
      archiveFile.input.seek(archiveFile.offset);
      String tag = archiveFile.input.readAsciiString(8);
      if (!tag.equals("ubi/b0-l"))
      {
         return 0;
      }

      // Skip an unknown value.
      archiveFile.input.readInt();

      // Read the image header.
      int width = (int)archiveFile.input.readInt();
      int height = (int)archiveFile.input.readInt();
      if (width < 0 || height < 0 ||
          (long)width * height > Integer.MAX_VALUE)
      {
         return 0;
      }

      // Create an rgb image array.
      int[] rgb = new int[width * height];

      // Skip two more unknown values.
      archiveFile.input.readInt();
      archiveFile.input.readInt();

      // Read the image data.
      readBlocks(rgb, width);

      // Create a png file of the rgb image.
      if (!createFile(archiveFile.name + ".png"))
      {
         return 0;
      }

      PNGEncoder.encode(rgb, false, width, height, output);

      finish(true);

      return 1;
   }


   private void readBlocks(int[] rgb, int width)
        throws IOException
    {
        int numberOfBlocks = (int)archiveFile.input.readInt();
        for (int n = 0; n < numberOfBlocks; n++)
        {
           readBlock(rgb, width);
        }
    }

    private void readBlock(int[] rgb, int width)
        throws IOException
    {
        // Skip the block header.
        archiveFile.input.readInt();
        archiveFile.input.readInt();
        archiveFile.input.readInt();
        archiveFile.input.readInt();

        // Read the run count.
        int numberOfRuns = (int)archiveFile.input.readInt();
        for (int n = 0; n < numberOfRuns; n++)
        {
           readRows(rgb, width);
        }
    }

    private void readRows(int[] rgb, int width)
        throws IOException
    {
        int x = (int)archiveFile.input.readInt();
        int y = (int)archiveFile.input.readInt();

        // Skip an unknown value.
        archiveFile.input.readInt();

        y -= (int)archiveFile.input.readInt();

        // Skip an unknown value.
        archiveFile.input.readInt();

        // Read the row count.
        int rowCount = (int)archiveFile.input.readInt();

        for (int n = 0; n < rowCount; n++)
        {
            readRun(rgb, width, x, y);
        }
    }

    private void readRun(int[] rgb, int imageWidth, int x, int y)
        throws IOException
    {
        // Read the pixel run.
        y += (int)archiveFile.input.readInt();
        int count = (int)archiveFile.input.readInt();
        for (int n = 0; n < count; n++)
        {
            fillRun(rgb, imageWidth, x, y + n);
        }
    }

    private void fillRun(int[] rgb, int imageWidth, int x, int y)
        throws IOException
    {
        long i = x + (long)y * imageWidth;

        // Each pair is a pixel count and a grey level.
        int length = (int)archiveFile.input.readInt();
        for (int n = 0; n < length; n++)
        {
            int count = archiveFile.input.readByte();
            int luminance = archiveFile.input.readByte();

            // Set the requested number of pixels to the current color.
            for (int j = 0; j < count; j++, i++)
            {
                if (i >= 0 && i < rgb.length)
                {
                    rgb[(int)i] = 0xff000000 | (luminance << 16) | (luminance << 8) | luminance;
                }
            }
        }
    }
}
