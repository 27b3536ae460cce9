/*
 * Runs Main end to end on inputs written into a JUnit temporary folder and checks the files it
 * produces. Saved games built from text records and embedded jpeg screenshots must yield an HTML
 * journal plus image and background folders, and an RLE image must become a PNG. The Data builder
 * writes little-endian fields, pages flattens HTML into a short string so page breaks and images
 * compare as text, and run puts the options before the input and output paths.
 */
package myst4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import archive.ArchiveFile;
import archive.ArchiveInput;
import archive.ConsoleProgressListener;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program's jobs on saved games and RLE images built in a temporary folder.
 */
public class MainTest
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   /**
    * Three small single-colour jpegs; output screenshots are compared byte for byte with them.
    */
   private final byte[][] jpegs = {jpeg(Color.RED), jpeg(Color.GREEN), jpeg(Color.BLUE)};

   /**
    * Page 1 holds the file name and the first text, each | opens a later page, and [dir/n.jpeg]
    * marks a screenshot.
    */
   private static final String JOURNAL =
      "Library Visit: Saved here. Second line [Library_Visit___1/0.jpeg]" +
      " | Page A | [Library_Visit___1/2.jpeg] Page B | Page C" +
      " | [Library_Visit___1/4.jpeg] Page D | Page E | Page F";

   @Test
   public void exportsTheJournal() throws IOException
   {
      File out = run(savedGame(), "out");

      String html = read(new File(out, "Library_Visit___1.html"));
      assertTrue(html.contains("<p>Library Visit: Saved here.<br>"));
      assertEquals(JOURNAL, pages(html));

      File images = new File(out, "Library_Visit___1");
      assertEquals("[0.jpeg, 2.jpeg, 4.jpeg]", list(images));
      for (int i = 0; i < 3; i++)
      {
         // Screenshot i is stored as 2 * i, so the files are 0, 2 and 4.
         assertArrayEquals(jpegs[i], Files.readAllBytes(new File(images, 2 * i + ".jpeg").toPath()));
      }
      assertEquals("[JournalBackground.png, PageBackground.png]", list(new File(out, "backgrounds")));
   }

   @Test
   public void leavesOutPageOneOrThePages() throws IOException
   {
      // --no-pages keeps only page 1, which ends before the first " |", and only the first
      // screenshot.
      File out = run(savedGame(), "out", "--no-pages");
      assertEquals(JOURNAL.substring(0, JOURNAL.indexOf(" |")),
                   pages(read(new File(out, "Library_Visit___1.html"))));
      assertEquals("[0.jpeg]", list(new File(out, "Library_Visit___1")));

      // --no-saved-game drops page 1 and keeps everything from the first "|"; a separate output
      // directory keeps the two runs apart.
      out = run(savedGame(), "other", "--no-saved-game");
      assertEquals(JOURNAL.substring(JOURNAL.indexOf("|")),
                   pages(read(new File(out, "Library_Visit___1.html"))));
      assertEquals("[2.jpeg, 4.jpeg]", list(new File(out, "Library_Visit___1")));
   }

   @Test
   public void turnsAnRLEImageIntoPNG() throws IOException
   {
      // A 4 x 2 image: a run at x 1, y 2 - 2, of one group of two rows.
      Data d = new Data().ascii("ubi/b0-l").ints(0, 4, 2, 0, 0, 1, 0, 0, 0, 0, 1);
      d.ints(1, 2, 0, 2, 0, 1, 0, 2);
      d.ints(2).bytes(1, 200, 2, 60).ints(1).bytes(3, 255);
      File out = run(d.write("grey.dm4s"), "out");

      BufferedImage image = ImageIO.read(new File(out, "grey.png"));
      // Expected greys in row-major order: row 0 is 0, 200, 60, 60 and row 1 is 0, 255, 255, 255,
      // with x 0 left at 0 in both rows.
      int[] greys = {0, 200, 60, 60, 0, 255, 255, 255};
      assertEquals(4, image.getWidth());
      assertEquals(2, image.getHeight());
      for (int i = 0; i < greys.length; i++)
      {
         // Each grey must read back opaque with equal channels: 200 gives 0xffc8c8c8.
         assertEquals(0xff000000 | greys[i] * 0x010101, image.getRGB(i % 4, i / 4));
      }

      // The header tag differs from the RLE one in its last character, so extract must return 0
      // and the listing must still show only grey.png.
      File notRLE = new Data().ascii("ubi/b0-x").ints(0, 4, 2).write("flat.dm4s");
      ArchiveFile archiveFile =
         new ArchiveFile("flat", ".dm4s", notRLE, new ArchiveInput(notRLE), 0, notRLE.length());
      assertEquals(0, new RLEExtractor(archiveFile, out, new ConsoleProgressListener()).extract());
      assertEquals("[grey.png]", list(out));
   }

   @Test
   public void errorPaths() throws IOException
   {
      // A saved game with no screenshot has page 1 only.
      File out = run(new Data().ascii("header-bytes").text("Nothing seen").write("Bare.m4s"), "out");
      assertEquals("Bare: Nothing seen", pages(read(new File(out, "Bare.html"))));
      // Without a screenshot no image folder is created.
      assertFalse(new File(out, "Bare").exists());

      // No arguments print the usage line.
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      PrintStream stderr = System.err;
      // System.err is swapped for a buffer and restored in finally, so later output reaches the
      // real stream.
      System.setErr(new PrintStream(err, true));
      try
      {
         Main.main(new String[0]);
      }
      finally
      {
         System.setErr(stderr);
      }
      assertTrue(err.toString().startsWith("Usage: "));
   }

   // A saved game with three screenshots and pages in all four stretches.
   private File savedGame() throws IOException
   {
      // text writes a 4-byte length in characters, then UTF-16LE code units, the layout that
      // ArchiveInput.readString reads.
      Data d = new Data().ascii("header-bytes").text("Saved here.\r\nSecond line");
      d.bytes(jpegs[0]).ascii("game data").bytes(3, 1).text("Page A").bytes(0, 1).text("Page B");
      // The first screenshot follows its text with no length, while later ones carry their byte
      // length as an int just before them.
      d.bytes(1).ints(jpegs[1].length).bytes(jpegs[1]);
      d.bytes(0).text("Page C").bytes(0, 1).text("Page D").bytes(1).ints(jpegs[2].length).bytes(jpegs[2]);
      d.bytes(0).text("Page E").bytes(0, 0).text("Page F").bytes(0, 0).ints(0);
      return d.write("Library_Visit___1.m4s");
   }

   private File run(File input, String outDir, String... options) throws IOException
   {
      File out = new File(folder.getRoot(), outDir);
      // copyOf pads with two nulls that the paths then fill, so the options come first and Main
      // takes the first free argument as the input.
      String[] args = Arrays.copyOf(options, options.length + 2);
      args[options.length] = input.getPath();
      args[options.length + 1] = out.getPath();
      Main.main(args);
      return out;
   }

   // The pages of a html file: "|" starts a page, an image shows as [src].
   private static String pages(String html)
   {
      // Drops everything up to the body, turns img tags into [src] and page divs into |, replaces
      // other tags with spaces and collapses whitespace; <div class="page"><p>Page A</p> becomes
      // "| Page A". The img rule must run before the generic tag rule.
      return html.substring(html.indexOf("<body>") + 6)
         .replaceAll("<img[^>]* src=\"([^\"]*)\"[^>]*>", "[$1]")
         .replaceAll("<div class=\"page\"[^>]*>", "|")
         .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
   }

   private static String read(File file) throws IOException
   {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
   }

   private static String list(File dir)
   {
      String[] names = dir.list();
      // Sorted because File.list promises no order.
      Arrays.sort(names);
      return Arrays.toString(names);
   }

   private static byte[] jpeg(Color color)
   {
      BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
      Graphics graphics = image.getGraphics();
      graphics.setColor(color);
      graphics.fillRect(0, 0, 8, 8);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try
      {
         ImageIO.write(image, "jpeg", out);
      }
      catch (IOException e)
      {
         // Rethrown unchecked so jpeg can be called from the jpegs field initializer.
         throw new IllegalStateException(e);
      }
      return out.toByteArray();
   }

   /**
    * Little-endian test input.
    */
   private class Data
   {
      private final ByteArrayOutputStream out = new ByteArrayOutputStream();

      Data bytes(int... values)
      {
         for (int i = 0; i < values.length; i++)
         {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so 255 or a shifted int part
            // writes one byte.
            out.write(values[i]);
         }
         return this;
      }

      Data bytes(byte[] values)
      {
         out.write(values, 0, values.length);
         return this;
      }

      Data ints(int... values)
      {
         for (int i = 0; i < values.length; i++)
         {
            // Low byte first: 4 becomes 04 00 00 00.
            bytes(values[i], values[i] >> 8, values[i] >> 16, values[i] >> 24);
         }
         return this;
      }

      Data ascii(String s)
      {
         return bytes(s.getBytes(StandardCharsets.US_ASCII));
      }

      Data text(String s)
      {
         return ints(s.length()).bytes(s.getBytes(StandardCharsets.UTF_16LE));
      }

      File write(String name) throws IOException
      {
         // Files go straight into the folder root, so a second savedGame call overwrites the same
         // input file.
         File file = new File(folder.getRoot(), name);
         Files.write(file.toPath(), out.toByteArray());
         return file;
      }
   }
}
