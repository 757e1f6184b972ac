package unnamed;

public class City {

	private byte nameIndex;


	private String name;

	private int population;


	private int food;
	private byte size;


	private byte level;

	private int tax;
    private int defence;
	private byte type;




	public static final String[] cityNames = new String[]{
            "\u6d1b\u9633", "\u957f\u5b89", "\u6210\u90fd", "\u6c49\u4e2d", "\u5efa\u4e1a",
            "\u5efa\u5b89", "\u6c5f\u590f", "\u5180\u5dde", "\u626c\u5dde", "\u5b89\u5b9a", "\u6daa\u9675",
            "\u8fbd\u4e1c", "\u5e7d\u5dde", "\u9752\u5dde", "\u5e76\u5dde", "\u897f\u5b89", "\u51c9\u5dde",
            "\u897f\u5e73", "\u65b0\u91ce", "\u6c38\u6676", "\u4e91\u5357", "\u8861\u9633", "\u90c1\u6797",
            "\u96f6\u9675", "\u957f\u6c99", "\u4ea4\u5dde", "\u8346\u5dde", "\u5f90\u5dde", "\u5141\u5dde",
            "\u4e88\u5dde"
    };
	public static final String[] sizeNames = new String[]{
            "小型", "中型", "大型"
    };
	public static final String[] typeNames = new String[]{
            "商业", "要塞"
    };

	public City() {
	}
	/**
	 * params order is name index, population, food, size, tax, defence, type. Tax is set
	 * before defence so the defence cap uses the level derived from tax. params[0] must be a
	 * valid cityNames index.
	 */
	public City(int[] params) {
		nameIndex = (byte) params[0];
		population = params[1];
		food = params[2];
		size = (byte) params[3];
		setTax(params[4]);
		setDefence(params[5]);
		type = (byte) params[6];
		name = cityNames[nameIndex];
	}
	public byte getNameIndex() {
		return nameIndex;
	}

	public String getName() {
		return name;
	}
	
	public int getPopulation() {
		return population;
	}

	public int getFood() {
		return food;
	}

	public byte getSize() {
		return size;
	}

	public byte getLevel() {
		return level;
	}
	
	/**
	 * Level is 0 below 200 tax, 1 from 200 to 499, and 2 from 500 up.
	 */
	public void updateLevel()
	{
		if (tax < 200)
			level = 0;
		else if (tax < 500)
			level = 1;
		else
			level = 2;
	}
	
	public int getTax()
	{
		return tax;
	}
	public void setTax(int newTax)
	{
		tax = newTax;
		refreshTax();
	}
	
	public void addTax(int delta)
	{
		tax += delta;
		refreshTax();
	}
	
	/**
	 * Keeps tax within 10..999, then recomputes level. For example, 40 tax plus -50
	 * gives 10.
	 */
	private void refreshTax()
	{
		if (tax < 10)
			tax = 10;
		else if (tax > 999)
			tax = 999;
		updateLevel();
	}


	public int getDefence() {
		return defence;
	}

	public void setDefence(int defence) {
		this.defence = defence;
		clampDefence();
	}

	public void addDefence(int delta)
	{
		defence += delta;
		clampDefence();
	}
	/**
	 * Defence is floored at 0 and capped by level: 300, 500 or 999. The cap is applied only when
	 * defence changes, so a level change alone leaves stored defence as it is.
	 */
	private void clampDefence() {
		if (defence < 0)
			defence = 0;
		if (level == 0) {
			if (defence > 300)
				defence = 300;
		} else if (level == 1) {
			if (defence > 500)
				defence = 500;
		} else if (level == 2) {
			if (defence > 999)
				defence = 999;
		}
	}


	public int getType() {
		return type;
	}
	
	public void setType(byte type) {
		this.type = type;
	}

	/**
	 * Only sizes 0 and 1 gain defence; any other size leaves it unchanged.
	 */
	public void fortify() {
		if (size == 0)
			addDefence(50);
		else if (size == 1)
			addDefence(100);
	}

	/**
	 * Smaller cities develop more: 40 tax for size 0, 20 for size 1, and none for other
	 * sizes.
	 */
	public void develop() {
		if (size == 0)
			addTax(40);
		else if (size == 1)
			addTax(20);
	}

}
