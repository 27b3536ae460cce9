/*
 * Parses the command line into options and two paths, then wraps the whole input file as a single
 * archive entry from offset zero to its length. It creates the output directory and picks the job
 * by extension: .m4s files go to M4SProcessor, all others to RLEExtractor. Progress goes to
 * standard output.
 */
package myst4;

import archive.ArchiveFile;
import archive.ArchiveInput;
import archive.ConsoleProgressListener;
import archive.ProgressListener;

import java.io.File;
import java.io.IOException;

/**
 * Command-line start of the saved game and RLE image extraction.
 */
public class Main
{
   public static final String PROGRAM_NAME = "m4s-export";
   public static final String PROGRAM_VERSION = "1.0";


   public static void main(String[] args) throws IOException
   {
      M4SExtractionOptions options = new M4SExtractionOptions();
      options.programName = PROGRAM_NAME;
      options.programVersion = PROGRAM_VERSION;

      // Read the options and the two file names.
      String inputName = null;
      String outputName = null;
      // Flags may appear anywhere; the first other argument is the input, and each later one
      // overwrites the output, so the last wins.
      for (int i = 0; i < args.length; i++)
      {
         if (args[i].equals("--no-saved-game"))
         {
            options.extractSavedGame = false;
         }
         else if (args[i].equals("--no-pages"))
         {
            options.extractPages = false;
         }
         else if (inputName == null)
         {
            inputName = args[i];
         }
         else
         {
            outputName = args[i];
         }
      }

      // Fewer than two paths leave outputName null; the usage line goes to standard error and
      // nothing is read.
      if (outputName == null)
      {
         System.err.println("Usage: java -jar " + PROGRAM_NAME + "-" + PROGRAM_VERSION +
                            ".jar [--no-saved-game] [--no-pages] INPUT OUTDIR");
         return;
      }

      // Open the whole input file as an archive file.
      File inputFile = new File(inputName);
      String name = inputFile.getName();
      String extension = "";
      int index = name.lastIndexOf('.');
      // index > 0 keeps a name that starts with its only dot, such as .hidden, whole, while
      // Save.m4s splits into Save and .m4s.
      if (index > 0)
      {
         extension = name.substring(index);
         name = name.substring(0, index);
      }

      ArchiveFile archiveFile =
         new ArchiveFile(name, extension, inputFile,
                         new ArchiveInput(inputFile), 0, inputFile.length());

      File outputDir = new File(outputName);
      outputDir.mkdirs();

      ProgressListener listener = new ConsoleProgressListener();

      // Export a saved game, or convert an RLE image.
      if (extension.equals(".m4s"))
      {
         new M4SProcessor(archiveFile, outputDir, options, listener).process();
      }
      else
      {
         new RLEExtractor(archiveFile, outputDir, listener).extract();
      }
   }
}
