package archive;

/**
 * Progress listener that prints to standard output.
 */
public class ConsoleProgressListener implements ProgressListener
{
   public void print(String s)
   {
      System.out.print(s);
   }

   public void println()
   {
      System.out.println();
   }
}
