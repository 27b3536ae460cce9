package archive;

/**
 * Options common to all archive extractions.
 */
public class ExtractionOptions
{
}
