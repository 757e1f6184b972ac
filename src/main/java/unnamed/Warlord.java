/*
 * A faction holding gold, action points and a list of cities. Gold is clamped to 0 to 99999 and
 * action points to 0 to 9. refreshActionPoints sets points from the city count, and collectTaxes
 * adds the sum of every city's tax to gold.
 */
package unnamed;

import java.util.Vector;

public class Warlord {
	private int gold;
	private int actionPoints;
	private int leaderIndex;
	private boolean human;
	

	private Vector cities;
	public static final String[] leaderNames = new String[] {"刘备", "曹操", "孙权", "刘表", "\u5218\u748b", ""};
	 public static final String[] commandNames =  {"\u53d1\u5c55", "\u5de9\u56fa", "\u9053\u5177", "\u6b66\u5668", "\u5f81\u7a0e",
			 "\u8fdb\u653b", "\u964d\u9632\u4e4b\u8ba1", "\u964d\u7a0e\u4e4b\u8ba1"};
	public Warlord(int index)
	{
		leaderIndex = index;
		human = false;
		cities = new Vector(2,2);
	}
	public  int getGold()
	{
		return gold;
	}
	
	public void setGold(int newGold)
	{
		if (newGold < 0)
			newGold = 0;
		else if (newGold > 99999)
			newGold = 99999;
		gold = newGold;
	}
	
	public void addGold(int delta)
	{
		// Adds first and then clamps through setGold. For example, 99990 plus 20 gives 99999.
		gold += delta;
		setGold(gold);
	}

    public  int getActionPoints()
{
    return actionPoints;
}

	public void setActionPoints(int points)
	{
		if (points < 0)
			points = 0;
		else if (points > 9)
			points = 9;
		
		actionPoints = points;
	}
	
	public void consumeActionPoint()
	{
		// Floors at 0, so spending with no points left has no effect.
		actionPoints--;
		if (actionPoints < 0)
			actionPoints = 0;
	}
	
	public  void refreshActionPoints()
	{
		int cityCount = getCityCount();
		
		// 1 city gives 3 points, 2 give 4, 3 to 5 give 5, 6 to 8 give 6, 9 to 12 give 7, 13 to 16
		// give 8, and 17 or more give 9. With no cities the points stay as they were.
		if (cityCount == 1)		
			setActionPoints(3);
		else if (cityCount == 2)
			setActionPoints(4);
		else if (cityCount >= 3 && cityCount <= 5)
			setActionPoints(5);
		else if (cityCount >= 6 && cityCount <= 8)
			setActionPoints(6);
		else if (cityCount >= 9 && cityCount <= 12)
			setActionPoints(7);
		else if (cityCount >= 13 && cityCount <= 16)
			setActionPoints(8);
		else if (cityCount >= 17)
			setActionPoints(9);
	}	
	
	/**
	 * Income equals the total tax across all cities. For example, cities with 300 and 120
	 * tax add 420 gold, subject to the gold cap.
	 */
	public  void collectTaxes()
	{
		int cityCount = getCityCount();
		
		int totalTax = 0;
		for (int i = 0; i < cityCount; i++)
		{
			City c = (City) cities.elementAt(i);
			totalTax += c.getTax();
		}
		addGold( totalTax);
	}
	
	public void addCity(City city)
	{
		// Overwrites the city's type with this leader's index. There is no duplicate check, so a
		// city can be added twice.
		city.setType((byte)leaderIndex);
		cities.addElement(city);
	}
	
	public void removeCity(City city)
	{
		// removeElement removes only the first occurrence of the city.
		if (cities.contains(city))
			cities.removeElement(city);
	}
	
	public void clearCities()
	{
		cities.removeAllElements();
	}
	
	public City getCity(int index) {
		return (City) cities.elementAt(index);
	}
	
	public int getCityCount() {
		return cities.size();
	}


	
	public  boolean isHuman()
	{
		return human;
	}
	public void setHuman(boolean human) {
		this.human = human;
	}
}
