package archive;

/**
 * Receives the progress messages of an extraction.
 */
public interface ProgressListener
{
   void print(String s);

   void println();
}
