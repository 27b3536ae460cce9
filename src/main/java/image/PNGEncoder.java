package image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * PNG image encoder.
 */
public class PNGEncoder
{
   public static void encode(int[] rgb, boolean alpha, int width, int height,
                             OutputStream out)
      throws IOException
   {
      // Fill an image with the pixels.
      BufferedImage image =
         new BufferedImage(width, height,
                           alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
      image.setRGB(0, 0, width, height, rgb, 0, width);

      // Write it as png.
      ImageIO.write(image, "png", out);
   }
}
