/*
 * Holds the switches and program identity for saved game export, and hands out one
 * ExtractionOptions instance.
 */
package myst4;

import archive.ExtractionOptions;

/**
 * Saved game extraction options.
 */
public class M4SExtractionOptions
{
   /**
    * Both parts are on by default; the command line switches them off.
    */
   public boolean extractSavedGame = true;
   public boolean extractPages = true;

   public String programName;
   public String programVersion;

   private final ExtractionOptions extractionOptions = new ExtractionOptions();


   public ExtractionOptions getExtractionOptions()
   {
      return extractionOptions;
   }
}
