/**
 * The merge types, in the order the merge type box lists them.
 */
public class EssexMultiMerger {

	/**
	 * Compared by ==; only XLS is tested for, and TXT and CSV share the text path.
	 */
	public static int TXT = 0;
	public static int CSV = 1;
	public static int XLS = 2;
}
