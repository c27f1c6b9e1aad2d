/**
 * One merge type in the merge type box.
 */
public class EssexChoiceBoxItem {

	private String label;
	/**
	 * The merge type number this item stands for; the box shows label through toString.
	 */
	public int type;

	public EssexChoiceBoxItem(String label, int type) {
		this.label = label;
		this.type = type;
	}

	@Override
	public String toString() {
		return label;
	}
}
