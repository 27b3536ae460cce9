/*
 * Turns a Myst IV journal archive into an HTML page with its screenshots. readFiles builds a set
 * of text entries and image entries: the first part is parsed by readFirstPage, the second by
 * readRunPages, middle parts by readAlternatingPages and the last by readSequentialPages, and
 * zero-length image placeholders keep texts and images in pairs. Entries are then renamed so each
 * text shares a name with the image after it, with "0" marking the saved-game pair. extractFiles
 * creates tempDir and backgroundDir, runs the base extraction through processFile and extractFile,
 * and only then calls writeHtml, whose helpers write into those directories.
 */
package myst4;

import archive.ArchiveFile;
import archive.ArchiveProcessor;
import archive.CopyExtractor;
import archive.ProgressListener;
import archive.StringFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

/**
 * M4S archive processor
 */
public class M4SProcessor extends ArchiveProcessor
{
   /**
    * Passed to ArchiveProcessor.collectFiles when the archive's entries are gathered.
    */
   private final static boolean verbose = false;

   /**
    * Holds the saved-game and page switches checked by processFile and writeHtml, plus the program
    * name and version used in the generator meta tag.
    */
   private M4SExtractionOptions options;

   /**
    * Set by extractFiles to a directory named after the archive; extractFile copies screenshots
    * into it and writeImage links to images under the same name, so the two must stay in step.
    */
   private File tempDir;
   /**
    * Set by extractFiles; copyResource writes the background images here, and the CSS from
    * writeStyles loads them as backgrounds/..., relative to the HTML file in outputDir.
    */
   private File backgroundDir;

   public M4SProcessor(ArchiveFile archiveFile, File outputDir,
                       M4SExtractionOptions options,
                       ProgressListener listener)
   {
      // The base class gets only the generic extraction options; the journal-specific switches
      // stay in options.
      super(archiveFile, outputDir, options.getExtractionOptions(), null, listener);

      this.options = options;
   }

   @Override
   protected Collection readFiles() throws IOException
   {
      int i = 0;

      Collection localFiles = new ArrayList();

      // The TreeSet holds the collected images in ArchiveFile's ordering, and every page entry
      // added below is merged into that same ordering; localFiles is passed in empty and iterated
      // afterwards as the parts to parse.
      Collection files = new TreeSet(
         ArchiveProcessor.collectFiles(archiveFile, listener, verbose, false, localFiles));

      // Taken before any page entries are added, so it counts only collected images; readFirstPage
      // and readRunPages use it to decide whether their pages already have a screenshot.
      int imageCount = files.size();
      int fileCount = localFiles.size();

      // The reader chosen depends only on a part's position. With three parts, indexes 0, 1 and 2
      // go to the first-page, run and sequential readers, and the alternating reader is never
      // used.
      for (Iterator iter = localFiles.iterator(); iter.hasNext(); i++)
      {
         ArchiveFile localFile = (ArchiveFile)iter.next();

         if (i == 0)
         {
            files.addAll(readFirstPage(localFile, imageCount > 0));
         }
         else if (i == 1)
         {
            // There should be at least two images to trigger this.
            files.addAll(readRunPages(localFile, imageCount > 1));
         }
         else
         {
            if (i < fileCount - 1)
            {
               files.addAll(readAlternatingPages(localFile));
            }
            else
            {
               files.addAll(readSequentialPages(localFile));
            }
         }
      }

      // Rename all files.
      i = 0;
      // Each entry takes the current counter as its name, and the counter advances only after a
      // jpeg, so a text and the image after it share a name: text, jpeg, text, jpeg become 0, 0,
      // 1, 1. processFile treats "0" as the saved-game image.
      for (Iterator iter = files.iterator(); iter.hasNext();)
      {
         ArchiveFile file = (ArchiveFile)iter.next();
         file.name = Integer.toString(i);
         if (file.extension.equals(".jpeg"))
         {
            i++;
         }
      }

      return files;
   }

   private Collection readFirstPage(ArchiveFile localFile,
                                    boolean screenshotFound)
      throws IOException
   {
      Collection pageFiles = new ArrayList();

      // The character count sits 12 bytes into the part and the text starts at 16, two bytes per
      // character, hence the entry's byte length of 2 * length.
      localFile.input.seek(localFile.offset + 12);

      int length = (int)localFile.input.readInt();

      // Assume there's a single html file per page

      // Read the single html file
      StringFile htmlFile =
         new StringFile(archiveFile.name, ".txt",
                        archiveFile.sourceFile, archiveFile.input,
                        localFile.offset + 16, 2 * length);

      htmlFile.text = localFile.input.readString(length);
      pageFiles.add(htmlFile);

      // Without a collected screenshot, a zero-length jpeg placeholder after the text keeps the
      // first page a text/image pair; processFile skips it and writeJournalPage writes no image
      // for it.
      if (!screenshotFound)
      {
         // There's a jpeg file for the first page that isn't referenced yet.
         ArchiveFile jpgFile =
            new ArchiveFile(archiveFile.name, ".jpeg",
                            archiveFile.sourceFile, archiveFile.input,
                            htmlFile.offset + htmlFile.length, 0);

         pageFiles.add(jpgFile);
      }

      return pageFiles;
   }

   private Collection readRunPages(ArchiveFile localFile,
                                   boolean htmlAndjpgFilePresent)
      throws IOException
   {
      Collection pageFiles = new ArrayList();
      if (!htmlAndjpgFilePresent)
      {
         return pageFiles;
      }

      // The run is parsed backwards from 5 bytes before the part's end, so the last page is found
      // first and each pass steps to the page before it.
      long offset = localFile.offset + localFile.length - 5;
      do
      {
         // Assume there's a single html file per page

         long endOfText = offset;

         // Stays -1 if the search reaches the part's start without finding a zero character; the
         // check below then fails, because endOfText - offset is never negative.
         int length = -1;

         // Search for the start of the text.
         while (offset >= localFile.offset + 4)
         {
            // Each step moves back one two-byte character. A zero character at offset - 2 marks
            // the text start, and the short at offset - 4 is taken as its character count.
            localFile.input.seek(offset - 2);
            char c = localFile.input.readChar();
            if (c == 0)
            {
               localFile.input.seek(offset - 4);
               length = localFile.input.readShort();

               break;
            }

            offset -= 2;
         }

         // The count must match the bytes scanned. For a two-character text ending at E, the zero
         // is found with offset at E - 4 and length 2, and E - (E - 4) = 4 = 2 * 2. A mismatch, or
         // an empty text after other pages, ends the run with what was found.
         if (endOfText - offset != 2 * length ||
             (length == 0 && pageFiles.size() > 0))
         {
            return pageFiles;
         }

         // Every page except the first one found gets a zero-length image placeholder one byte
         // past the end of its text, so extraction never writes it.
         if (pageFiles.size() > 0)
         {
            // There's a jpeg file for the page.
            ArchiveFile jpgFile =
               new ArchiveFile(archiveFile.name, ".jpeg",
                               archiveFile.sourceFile, archiveFile.input,
                               endOfText + 1, 0);

            pageFiles.add(jpgFile);
         }

         // Read the html file
         StringFile htmlFile =
            new StringFile(archiveFile.name, ".txt",
                           archiveFile.sourceFile, archiveFile.input,
                           offset, 2 * length);

         // Set the text.
         localFile.input.seek(offset);
         htmlFile.text = localFile.input.readString(length);

         pageFiles.add(htmlFile);

         // An empty text is kept as a page but ends the run.
         if (length == 0)
         {
            // This is the last page.
            return pageFiles;
         }

         // Position at the previous page.
         offset -= 6;
         // The byte six bytes before the text start is the continuation flag; zero means another
         // page precedes, and the next pass treats this position as that page's text end.
         localFile.input.seek(offset);
      }
      while (localFile.input.readByte() == 0);
      // A 0 indicates that there is another page.

      return pageFiles;
   }

   private Collection readAlternatingPages(ArchiveFile localFile)
      throws IOException
   {
      Collection pageFiles = new ArrayList();

      // Parsing starts one byte into the part; offset tracks the stream position by hand so each
      // entry can record where its data starts.
      long offset = localFile.offset + 1;
      localFile.input.seek(offset);
      do
      {
         // Assume there's a single html file per page

         // Read the text length.
         int length = (int)localFile.input.readInt();
         offset += 4;

         // Read the html file
         StringFile htmlFile =
            new StringFile(archiveFile.name, ".txt",
                           archiveFile.sourceFile, archiveFile.input,
                           offset, 2 * length);

         // Set the text.
         htmlFile.text = localFile.input.readString(length);
         offset += 2 * length;

         pageFiles.add(htmlFile);

         // A flag byte follows each text. A value of 1 ends the part, so its last page gets no
         // image placeholder; any other value is followed by a zero-length image entry and one
         // more skipped byte before the next length.
         if (localFile.input.readByte() == 1)
         {
            // This is the last page.
            return pageFiles;
         }

         // Counts the flag byte just read so offset matches the stream again.
         offset++;

         ArchiveFile jpgFile =
            new ArchiveFile(archiveFile.name, ".jpeg",
                            archiveFile.sourceFile, archiveFile.input,
                            offset, 0);

         pageFiles.add(jpgFile);

         // Read one more byte.
         localFile.input.readByte();
         offset++;
      }
      while (true);
   }

   private Collection readSequentialPages(ArchiveFile localFile)
      throws IOException
   {
      Collection pageFiles = new ArrayList();

      // Uses the same layout as readAlternatingPages, except that a zero length ends the part and
      // every text is followed by a byte, an image placeholder and another byte, so each page here
      // is a text/image pair.
      long offset = localFile.offset + 1;
      localFile.input.seek(offset);

      do
      {
         // Assume there's a single html file per page

         // Read the text length.
         int length = (int)localFile.input.readInt();
         offset += 4;

         if (length == 0)
         {
            // No more pages.
            return pageFiles;
         }

         // Read the html file
         StringFile htmlFile =
            new StringFile(archiveFile.name, ".txt",
                           archiveFile.sourceFile, archiveFile.input,
                           offset, 2 * length);

         // Set the text.
         htmlFile.text = localFile.input.readString(length);
         offset += 2 * length;

         pageFiles.add(htmlFile);

         // Read one byte.
         localFile.input.readByte();
         offset++;

         ArchiveFile jpgFile =
            new ArchiveFile(archiveFile.name, ".jpeg",
                            archiveFile.sourceFile, archiveFile.input,
                            offset, 0);

         pageFiles.add(jpgFile);

         // Read one more byte.
         localFile.input.readByte();
         offset++;
      }
      while (true);
   }

   @Override
   protected int extractFiles(Collection files) throws IOException
   {
      int i = 0;

      // Create directories for the resource and background files.
      tempDir = new File(outputDir, archiveFile.name);
      tempDir.mkdir();
      backgroundDir = new File(outputDir, "backgrounds");
      backgroundDir.mkdir();

      // Extract the archive files.
      i = super.extractFiles(files);

      // Removes the per-archive directory when nothing was written into it.
      if (tempDir.listFiles().length == 0)
      {
         tempDir.delete();
      }
      
      // Write an html file for the page.
      writeHtml((ArchiveFile[])files.toArray(new ArchiveFile[files.size()]));

      // The extra one counts the HTML file written above.
      return ++i;
   }

   @Override
   protected int processFile(ArchiveFile archiveFile) throws IOException
   {
      int i = 0;

      // Only jpeg entries with data are extracted, so the readers' zero-length placeholders are
      // skipped. The image named "0" belongs to the saved-game page and follows extractSavedGame;
      // every other image follows extractPages.
      boolean extractImage =
         (archiveFile.extension.equals(".jpeg")) &&
         (archiveFile.length > 0) &&
         (archiveFile.name.equals("0") ?
            options.extractSavedGame : options.extractPages);

      if (extractImage)
      {
         i += extractFile(archiveFile);
      }

      return i;
   }

   @Override
   protected int extractFile(ArchiveFile archiveFile) throws IOException
   {
      int files = 0;

      // Extract the raw archive file.
      if (archiveFile.extension.equals(".dm4s"))
      {
         // RLEExtractor decodes these as run-length grey-level images and writes a PNG into
         // outputDir itself. Every other entry is copied unchanged into tempDir, where
         // writeImage's links point.
         files = new RLEExtractor(archiveFile, outputDir, listener).extract();
      }
      else
      {
         files = new CopyExtractor(archiveFile, tempDir, listener).extract();
      }

      return files;
   }

   private void writeHtml(ArchiveFile[] archiveFiles)
      throws IOException
   {
      // Copy the background image files.
      copyResource("JournalBackground.png");
      // The CSS from writeStyles loads both backgrounds by these names under backgrounds/.
      copyResource("PageBackground.png");

      // Open the html file.
      File file = new File(outputDir, archiveFile.name + ".html");
      // UTF-8 matches the charset declared in the content-type meta tag.
      BufferedWriter out =
         new BufferedWriter(
         new OutputStreamWriter(
         new FileOutputStream(file), "UTF-8"));

      out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" " +
                "\"http://www.w3.org/TR/html4/strict.dtd\">");
      out.newLine();

      out.write("<html>");
      out.newLine();
      out.write("<head>");
      out.newLine();

      // Write the meta tags.
      writeMetaTags(out);

      out.write("  <title>Myst IV Journal</title>");
      out.newLine();

      // Write css styles.
      writeStyles(out);

      out.write("</head>");
      out.newLine();
      out.write("<body>");
      out.newLine();

      // Write the first page (saved game info).
      if (options.extractSavedGame)
      {
         // The title is the archive name cut at its first "___", unless that is at index 0, with
         // underscores turned into spaces: "Main_Hall___x" becomes "Main Hall".
         String title = archiveFile.name;

         // Crop the name of the saved game file.
         int index = title.indexOf("___");
         if (index > 0)
         {
            title = title.substring(0, index);
         }

         title = title.replace('_', ' ');
         // writeJournalPage reads the first two array entries, so the array must start with the
         // saved-game text followed by its image.
         writeJournalPage(title, archiveFiles, "  ", out);
      }

      // Write the content pages.
      if (options.extractPages)
      {
         // writePages starts after the first pair, so the saved-game page is not repeated among
         // the content pages.
         writePages(archiveFiles, "  ", out);
      }
      
      out.write("</body>");
      out.newLine();
      out.write("</html>");
      out.newLine();

      out.flush();
      out.close();

      // Reported after the writer is closed, once the whole page is on disk.
      listener.print("Extracted \"");
      listener.print(archiveFile.name);
      listener.print(".html\".");
      listener.println();
   }

   private void copyResource(String resourceName) throws IOException
   {
      // Copy a background image file, closing both streams when done.
      try (BufferedInputStream fis =
              new BufferedInputStream(
                 getClass().getResourceAsStream(resourceName));
           BufferedOutputStream fos =
              new BufferedOutputStream(new FileOutputStream(
                 new File(backgroundDir, resourceName))))
      {
         // Copy the file.
         byte[] buffer = new byte[4096];
         do
         {
            // Copies in 4096-byte chunks until read returns no data; the resource name is looked
            // up relative to this class's package.
            int count = fis.read(buffer);
            if (count <= 0)
            {
               break;
            }

            fos.write(buffer, 0, count);
         }
         while (true);

         fos.flush();
      }
   }

   private void writeMetaTags(BufferedWriter out)
      throws IOException
   {
      // All three strings come from the same Date, so the year, date and timestamp agree.
      Date today = new Date();
      String year =
         new SimpleDateFormat("yyyy").format(today);
      String isoDate =
         new SimpleDateFormat("yyyy-MM-dd").format(today);
      String isoDateTime =
         new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(today);
      // SimpleDateFormat's Z gives an offset such as +0130; a colon goes in before its last two
      // digits to give +01:30, the form W3C date-time uses.
      int index = isoDateTime.length();
      isoDateTime =
         isoDateTime.substring(0, index - 2) + ':' +
         isoDateTime.substring(index - 2);

      out.write("  <meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">");
      out.newLine();
      out.write("  <meta http-equiv=\"content-style-type\" content=\"text/css\">");
      out.newLine();
      out.write("  <meta name=\"generator\" content=\"" + options.programName + " " + options.programVersion + "\">");
      out.newLine();
      // The author, creator, publisher and rights fields all take the running system user's name.
      out.write("  <meta name=\"author\" content=\"" + System.getProperty("user.name") + "\">");
      out.newLine();
      out.write("  <meta name=\"description\" lang=\"en\" content=\"Myst IV Journal export\">");
      out.newLine();
      out.write("  <meta name=\"date\" content=\"" + isoDateTime + "\">");
      out.newLine();
      out.write("  <meta name=\"keywords\" lang=\"en\" content=\"Myst IV, Revelation, journal, export, " + options.programName + "\">");
      out.newLine();
      out.write("  <meta name=\"robots\" content=\"index,follow\">");
      out.newLine();
      out.write("  <meta name=\"DC.type\" scheme=\"DCTERMS.DCMIType\" content=\"StillImage\">");
      out.newLine();
      out.write("  <meta name=\"DC.format\" scheme=\"DCTERMS.IMT\" content=\"text/html\">");
      out.newLine();
      // The language comes from the JVM's default locale, not from the journal text.
      out.write("  <meta name=\"DC.language\" content=\"" + Locale.getDefault().getLanguage() + "\">");
      out.newLine();
      out.write("  <meta name=\"DC.title\" content=\"Myst IV Journal\">");
      out.newLine();
      out.write("  <meta name=\"DC.subject\" content=\"Myst IV Journal\">");
      out.newLine();
      out.write("  <meta name=\"DC.description\" content=\"Myst IV Journal export\">");
      out.newLine();
      out.write("  <meta name=\"DC.creator\" content=\"" + System.getProperty("user.name") + "\">");
      out.newLine();
      out.write("  <meta name=\"DC.publisher\" content=\"" + System.getProperty("user.name") + "\">");
      out.newLine();
      out.write("  <meta name=\"DC.contributor\" content=\"Jane Doe\">");
      out.newLine();
      out.write("  <meta name=\"DC.contributor\" content=\"John Roe\">");
      out.newLine();

      out.write("  <meta name=\"DC.date\" scheme=\"DCTERMS.W3CDTF\" content=\"" + isoDate + "\">");
      out.newLine();
      out.write("  <meta name=\"DC.rights\" content=\"Copyright (c) " + year + " by " + System.getProperty("user.name") + ". All rights reserved.\">");
      out.newLine();
   }


   /**
    * The screen rules draw the backgrounds from paths relative to the HTML file; the print rules
    * start each content page on a new sheet and hide footers.
    */
   private static void writeStyles(BufferedWriter out)
    throws IOException
   {
      out.write("  <style type=\"text/css\">");
      out.newLine();
      out.write("    body { font-family: 'Revelation', 'Susanna', 'Sand', 'Comic Sans MS', cursive; }");
      out.newLine();
      out.write("    div.image { text-align: center; }");
      out.newLine();
      out.write("    img { border: none; }");
      out.newLine();
      out.write("    p { text-align: justify; }");
      out.newLine();
      out.write("    @media screen");
      out.newLine();
      out.write("    {");
      out.newLine();
      out.write("      body { font-size: larger; background-image: url(backgrounds/JournalBackground.png); }");
      out.newLine();
      out.write("      div.savedGame, div.page { background-image: url(backgrounds/PageBackground.png); border: thin solid #906000; margin: 0.5cm; padding: 0.5cm; }");
      out.newLine();
      out.write("      img.screenshot { width: 90%; }");
      out.newLine();
      out.write("      p.footer { text-align: center; }");
      out.newLine();
      out.write("    }");
      out.newLine();
      out.write("    @media print");
      out.newLine();
      out.write("    {");
      out.newLine();
      out.write("      div.page { page-break-before: always; }");
      out.newLine();
      out.write("      img.screenshot { width: 100%; }");
      out.newLine();
      out.write("      p.footer { display: none; }");
      out.newLine();
      out.write("    }");
      out.newLine();
      out.write("  </style>");
      out.newLine();
   }


   private void writeJournalPage(String title, ArchiveFile[] archiveFiles,
                                 String indent, BufferedWriter out)
      throws IOException
   {
      // The first entry must be a StringFile, or the cast throws ClassCastException.
      StringFile htmlFile = (StringFile)archiveFiles[0];
      ArchiveFile jpgFile   = archiveFiles[1];

      out.write(indent);
      out.write("<div class=\"savedGame\" id=\"page1\">");
      out.newLine();

      out.write(indent);
      out.write("  <p>");
      out.write(title);

      // The title is always written; the colon and the text follow only when the text entry has
      // data.
      if (htmlFile.length > 0)
      {
         out.write(": ");
         // The five extra spaces line wrapped text up after "  <p>", which is five characters
         // long.
         writeText(htmlFile, indent + "     ", out);
      }
      
      out.write("</p>");
      out.newLine();

      if (jpgFile.length > 0)
      {
         // Write the image.
         out.write(indent);
         out.write("  <div class=\"image\">");
         writeImage(jpgFile, out);
         out.write("</div>");
         out.newLine();
      }

      out.write(indent);
      out.write("</div>");
      out.newLine();
   }

   private void writePages(ArchiveFile[] archiveFiles,
                           String indent, BufferedWriter out)
      throws IOException
   {
      // Pairs are read at 2*i and 2*i + 1, starting with the second pair and numbered from 2,
      // because page 1 is the saved game. With 7 entries pageCount is 3: pages 2 and 3 come from
      // entries 2 to 5, and the odd trailing entry is not written.
      int pageCount = archiveFiles.length/2;
      for (int i = 1; i < pageCount; i++)
      {
         StringFile htmlFile = (StringFile)archiveFiles[2*i];
         ArchiveFile jpgFile   = archiveFiles[2*i + 1];

         writePage(i+1, jpgFile, htmlFile, indent, out);
      }
   }

   private void writePage(int page,
                          ArchiveFile jpgFile, StringFile htmlFile,
                          String indent, BufferedWriter out)
      throws IOException
   {
      out.write(indent);
      out.write("<div class=\"page\" id=\"page");
      out.write(Integer.toString(page));
      out.write("\">");
      out.newLine();

      // Content pages put the image above the text, the reverse of writeJournalPage, and each part
      // is left out when its entry has no data.
      if (jpgFile.length > 0)
      {
         // Write the image.
         out.write(indent);
         out.write("  <div class=\"image\">");
         writeImage(jpgFile, out);
         out.write("</div>");
         out.newLine();
      }

      if (htmlFile.length > 0)
      {
         out.write(indent);
         out.write("  <p>");
         writeText(htmlFile, indent + "     ", out);
         out.write("</p>");
         out.newLine();
      }

      out.write(indent);
      out.write("</div>");
      out.newLine();
   }

   private void writeImage(ArchiveFile jpgFile, BufferedWriter out)
      throws IOException
   {
      // The link is relative to the HTML file: the directory named after the archive (tempDir),
      // then the image's name and extension.
      out.write("<img class=\"screenshot\" src=\"");
      out.write(archiveFile.name);
      out.write("/");
      out.write(jpgFile.name);
      out.write(jpgFile.extension);
      out.write("\" alt=\"Myst IV screenshot\"");
      out.write(">");
   }


   private static void writeText(StringFile htmlArchiveFile,
                                 String indent,
                                 BufferedWriter out)
      throws IOException
   {
      String s = htmlArchiveFile.text;

      // Replace new lines with <br> elements.
      char lastChar = 0;
      // CR and LF become line breaks, so a CR LF pair gives one <br> and a repeated identical
      // character gives one each. "a\r\nb" writes "a<br>" and then "b" on the next indented line,
      // and "a\n\nb" writes two <br>. lastChar changes only when something is written, so the LF
      // of a CR LF is skipped without resetting it.
      for (int i = 0, length = s.length(); i < length; i++)
      {
         char c = s.charAt(i);
         if (c != '\r' &&
            c != '\n')
         {
            // Write any other character, with the markup characters escaped.
            out.write(c == '<' ? "&lt;" :
                      c == '>' ? "&gt;" :
                      c == '&' ? "&amp;" :
                      String.valueOf(c));

            lastChar = c;
         }
         else if ((lastChar != '\r' &&
                   lastChar != '\n') ||
                  (c == lastChar))
         {
            // Write a single newline character as a <br> element.
            out.write("<br>");
            out.newLine();
            out.write(indent);

            lastChar = c;
         }
      }
   }
}
