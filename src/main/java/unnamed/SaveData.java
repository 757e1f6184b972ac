/*
 * Holds a campaign snapshot of eleven ints plus four slot ids, and moves it through a
 * DataOutputStream and a DataInputStream. write and read use the same fixed order of 15 ints, 60
 * bytes in all, so a field added to one must be added to the other at the same place. Both methods
 * swallow IOException. A failed read therefore keeps the values it has already set and leaves the
 * remaining fields as they were.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveData extends Savable {
	private int year = 0;
	private int month = 0;
	private int money = 0;
	private int stage = 0;
	private int turn = 0;
	private int tally = 0;
	private int bonus = 0;
	private int strikes = 0;
	private int cleared = 0;
	private int rewards = 0;
	private int penalty = 0;
	/**
	 * Four slot ids, with -1 meaning empty. read replaces this with a new four-element array once
	 * it reaches the slots.
	 */
	private int[] slots = { -1, -1, -1, -1 };

	/**
	 * Writes in this order: year, month, money, stage, turn, tally, cleared, rewards, strikes, the
	 * slots, bonus, penalty. slots must hold exactly four entries, because read takes back exactly
	 * four.
	 */
	public void write(DataOutputStream out) {
		try {
			out.writeInt(getYear());
			out.writeInt(getMonth());
			out.writeInt(getMoney());
			out.writeInt(getStage());
			out.writeInt(getTurn());
			out.writeInt(getTally());
			out.writeInt(getCleared());
			out.writeInt(getRewards());
			out.writeInt(getStrikes());
			for (int i = 0; i < slots.length; i++) {
				out.writeInt(slots[i]);
			}
			out.writeInt(getBonus());
			out.writeInt(getPenalty());
			
			
		} catch (IOException e) {
		}
	}

	public void read(DataInputStream in) {
		try {
			setYear(in.readInt());
			setMonth(in.readInt());
			setMoney(in.readInt());
			setStage(in.readInt());
			setTurn(in.readInt());
			setTally(in.readInt());
			setCleared(in.readInt());
			setRewards(in.readInt());
			setStrikes(in.readInt());
			// Java evaluates array initializer elements from left to right, so the four ids come
			// back in the order they were written.
			setSlots(new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt() });
			setBonus(in.readInt());
			setPenalty(in.readInt());
			
		} catch (IOException e) {
		}
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public int getStage() {
		return stage;
	}

	public void setStage(int stage) {
		this.stage = stage;
	}

	public int getTurn() {
		return turn;
	}

	public void setTurn(int turn) {
		this.turn = turn;
	}

	public int getCleared() {
		return cleared;
	}

	public void setCleared(int cleared) {
		this.cleared = cleared;
	}

	public int getRewards() {
		return rewards;
	}

	public void setRewards(int rewards) {
		this.rewards = rewards;
	}

	public int getStrikes() {
		return strikes;
	}

	public void setStrikes(int strikes) {
		this.strikes = strikes;
	}

	public int getTally() {
		return tally;
	}

	public void setTally(int tally) {
		this.tally = tally;
	}

	public int getBonus() {
		return bonus;
	}

	public void setBonus(int bonus) {
		this.bonus = bonus;
	}

	public int getPenalty() {
		return penalty;
	}

	public void setPenalty(int penalty) {
		this.penalty = penalty;
	}

	/**
	 * Returns the stored array itself, so changing its entries changes this object.
	 */
	public int[] getSlots() {
		return slots;
	}

	/**
	 * Keeps a reference to the given array, not a copy.
	 */
	public void setSlots(int[] slots) {
		this.slots = slots;
	}
	
}
