/*
 * Holds the single shared state of a career save and converts it to and from tagged text through
 * TaggedData. load fills the teams, the calendar and championships, the player and the racer and
 * team standings from the team, calender, player and record sections. toBytes writes those
 * sections back in the same order and nesting, so a value added to one method must be added to the
 * other. toBytes, getRacers and getTeams use the player, teams and periods that load sets, so load
 * must run before any of them.
 */
package game.logic;

import java.util.Vector;
import pelnetor.tools.StringUtils;
import pelnetor.tools.TaggedData;

public final class SaveData
{
	/**
	 * Created on the first getInstance call; nothing in this class clears it afterwards.
	 */
	private static SaveData instance;

	public Team[] teams;
	private Player2 player;
	/**
	 * Raw bytes of each period tag in the record section. They are kept unparsed and written back
	 * as text by toBytes.
	 */
	private Vector periods;

	public byte year;
	public byte  period;
	public Championship[] championships;

	public static final SaveData getInstance()
	{
		if(instance == null)
			instance = new SaveData();
		return instance;
	}

	private SaveData()
	{
	}



	/**
	 * Every section is loaded into the one reused sectionTags object, so each lookup sees only the
	 * section loaded last. Numbers go through the parse methods, so a malformed value throws
	 * NumberFormatException after earlier fields have already been replaced.
	 */
	public final void load(byte[] store)
	{
		TaggedData saveTags = new TaggedData();
		saveTags.load(store);

		TaggedData sectionTags = new TaggedData();

		{
		String[] strings;
		int low = 0, high = 0;
		Team[] defaultTeams;
		sectionTags.load(saveTags.getTagBytes("team", 0));
		// The array size comes from the group tags, and the defaults fill slots 1 onward. This
		// needs exactly one more group tag than there are default teams: fewer makes arraycopy
		// throw, and more leaves null slots that fail in the loop below.
		teams = new Team[sectionTags.countTag("group")];
		defaultTeams = Team.createDefaults();
		System.arraycopy(defaultTeams, 0, teams, 1, defaultTeams.length);
		teams[0] = new Team();
		for(int i=0; i<teams.length; i++) {
			strings = StringUtils.split(sectionTags.getTagContent("group", i), ',');
			// the first value is read as the high byte, the second as the low byte
			high = Integer.parseInt(strings[0]);
			low  = Integer.parseInt(strings[1]);
			// Masking the low byte undoes the sign that toBytes writes for values above 127. For
			// example, "1,-56" gives (1<<8)+200 = 456.
			teams[i].group = (short)((high << 8) + (low & 0xff));
		}
	}

	sectionTags.load(saveTags.getTagBytes("calender", 0));
	year = Byte.parseByte(sectionTags.getTagContent("year", 0));
	period    = Byte.parseByte(sectionTags.getTagContent("period", 0));

	String[] numbers;
	int index=1;
	// Each game block holds one championship, team, point, event and track tag, so the c-th
	// occurrence of each tag belongs to the c-th championship.
	championships = new Championship[sectionTags.countTag("game")];
	for(int c=0; c<championships.length; c++)
	{
		Championship championship = new Championship(sectionTags.getTagInt("championship", 0, c));

		numbers = StringUtils.split(sectionTags.getTagContent("team", c), ',');
		championship.teams = new int[numbers.length];

		for(int i=0; i<numbers.length; i++)
			championship.teams[i] = Integer.parseInt(numbers[i]);

		numbers = StringUtils.split(sectionTags.getTagContent("point", c), ',');
		championship.points = new int[numbers.length];

		for(int i=0; i<numbers.length; i++)
		{
			championship.points[i] = Integer.parseInt(numbers[i]);
		}

		// This must run before the track loop, which writes into the events it creates.
		championship.setEventList(sectionTags.getTagContent("event", c));

		numbers = StringUtils.split(sectionTags.getTagContent("track", c), ',');
		// setEventList must have created at least as many events as there are track numbers, or
		// this indexing fails.
		for(int i=0; i<numbers.length; i++)
		{
			championship.events[i].track = Integer.parseInt(numbers[i]);
		}
		// A nonzero trackCount left by the constructor and setEventList is kept; otherwise the
		// number of track values is used.
		if(championship.trackCount == 0)
			championship.trackCount = (byte)numbers.length;

		// championships without a first track get consecutive track numbers
		if(championship.happen == 0)
		{
			// index carries across all championships. With 3 and then 4 tracks, the first
			// championship without a start gets 1 and the next gets 4, leaving index at 8.
			championship.happen   = (byte)index;
			index += championship.trackCount;
		}
		championships[c] = championship;
	}


	byte[] bytes;
	bytes  = saveTags.getTagBytes("player",0);

	// player is the object Player2.getInstance returns, and it is loaded in place from the player
	// section.
	player = Player2.getInstance();
	player.load(bytes);

	// The record section holds two rank and two money tags, racers first and teams second, in the
	// order toBytes writes them.
	sectionTags.load(saveTags.getTagBytes("record", 0));

	String rankText = sectionTags.getTagContent("rank", 0);
	String moneyText = sectionTags.getTagContent("money", 0);
	String[] ranks = StringUtils.split(rankText,',');
	String[] moneys = StringUtils.split(moneyText,',');
	
	int length = ranks.length;
	Racer[] tmpRacers = Racer.loadRacers();

	// Element 0 of the racer lists is the player, and element i maps to racer i-1, so a list may
	// hold at most one entry more than loadRacers returns. Points restart at 0 for racers and
	// teams because toBytes never writes them.
	player.rank     = Integer.parseInt(ranks[0]);
	player.driver.money = Integer.parseInt(moneys[0]);
	for(int i=1; i<length; i++) {
		tmpRacers[i-1].rank = Integer.parseInt(ranks[i]);
		tmpRacers[i-1].points = 0;
		tmpRacers[i-1].money  = Integer.parseInt(moneys[i]);
	}

	ranks = StringUtils.split(sectionTags.getTagContent("rank", 1), ',');
	moneys = StringUtils.split(sectionTags.getTagContent("money", 1), ',');

	// Team values are matched by array position, so the second rank and money lists need at least
	// teams.length entries.
	for(int i=0; i<teams.length; i++) {
		teams[i].rank   = Short.parseShort(ranks[i]);
		teams[i].points = 0;
		teams[i].money  = Integer.parseInt(moneys[i]);
	}

	// A fresh Vector on each load drops the periods of any earlier load.
	periods = new Vector();
	length = sectionTags.countTag("period");
	for( int i=0; i<length; i++) {
		bytes = sectionTags.getTagBytes("period",i);
		periods.addElement(bytes);

	}
}

/**
 * appendTag is called with true before each value and false after it, which reproduces the nesting
 * that load reads.
 */
public final byte[] toBytes()
{
	TaggedData tagData = new TaggedData();
	StringBuffer buffer = new StringBuffer();

	tagData.appendTag(buffer, "team", true);
{
		byte high,low;
		for(int i=0; i<teams.length; i++) {
			tagData.appendTag(buffer, "group", true);
			low  = (byte)(teams[i].group & 0xff);
			// Splitting the group into signed bytes gives the pair load expects: group 456 is
			// written as "1,-56".
			high = (byte)((teams[i].group & 0xff00)>>8);

			buffer.append(high).append(',').append(low);
			tagData.appendTag(buffer, "group", false);
		}
	}
	tagData.appendTag(buffer, "team", false);

	tagData.appendTag(buffer, "calender", true);
	{
		tagData.appendTag(buffer, "year", true);
		buffer.append(year);
		tagData.appendTag(buffer, "year", false);

		tagData.appendTag(buffer, "period", true);
		buffer.append(period);
		tagData.appendTag(buffer, "period", false);
		{
			Championship championship;
			for(int c=0; c<championships.length; c++) {
				tagData.appendTag(buffer, "game", true);
					championship = championships[c];
					tagData.appendTag(buffer, "championship", true);
					buffer.append(championship.id);
					tagData.appendTag(buffer, "championship", false);
					{
						tagData.appendTag(buffer, "team", true);
						for( int j=0; j<championship.teams.length; j++) {
							buffer.append(championship.teams[j]);
							if(j<championship.teams.length-1)
								buffer.append(',');
						}
						tagData.appendTag(buffer, "team", false);
					}
					{
						tagData.appendTag(buffer, "event", true);
						// Events and tracks are written only up to trackCount, so any events
						// beyond it are not saved.
						for( int j=0; j<championship.trackCount; j++) {
							buffer.append(championship.events[j].id);
							if(j<championship.trackCount-1)
								buffer.append(',');
						}
						tagData.appendTag(buffer, "event", false);
					}
					{
						tagData.appendTag(buffer, "track", true);
						for( int j=0; j<championship.trackCount; j++) {
							buffer.append(championship.events[j].track);
							if(j<championship.trackCount-1)
								buffer.append(',');
						}
						tagData.appendTag(buffer, "track", false);
					}
					{
						tagData.appendTag(buffer, "point", true);
						for( int j=0; j<championship.teams.length; j++) {
							// Without a points array, a 0 is written for each team, so load still
							// finds as many points as teams.
							if(championship.points != null)
								buffer.append(championship.points[j]);
							else
								buffer.append('0');
							if(j<championship.teams.length-1)
								buffer.append(',');
						}
						tagData.appendTag(buffer, "point", false);
					}
					tagData.appendTag(buffer, "game", false);
			}
		}
	}
	tagData.appendTag(buffer, "calender", false);

	// The player fields are written one by one here, so this layout and player.load must agree.
	tagData.appendTag(buffer, "player", true);
	{
		tagData.appendTag(buffer, "avatar", true);
		buffer.append(player.avatar);
		tagData.appendTag(buffer, "avatar", false);
		tagData.appendTag(buffer, "name", true);
		buffer.append(player.name);
		tagData.appendTag(buffer, "name", false);
		tagData.appendTag(buffer, "region", true);
		buffer.append(player.region);
		tagData.appendTag(buffer, "region", false);
		tagData.appendTag(buffer, "salary", true);
		buffer.append(player.salary);
		tagData.appendTag(buffer, "salary", false);
		tagData.appendTag(buffer, "money", true);
		buffer.append(player.money);
		tagData.appendTag(buffer, "money", false);
		tagData.appendTag(buffer, "reputation", true);
		buffer.append(player.reputation);
		tagData.appendTag(buffer, "reputation", false);
		tagData.appendTag(buffer, "car", true);
		if(player.carIds != null) {
			for(int j=0; j<player.carIds.length; j++) {
				buffer.append(player.carIds[j]);
				if(j<player.carIds.length-1)
					buffer.append(',');
			}
		}
		tagData.appendTag(buffer, "car", false);
		tagData.appendTag(buffer, "team", true);
		tagData.appendTag(buffer, "id", true);
		buffer.append(player.team.id);
		tagData.appendTag(buffer, "id", false);
		tagData.appendTag(buffer, "name", true);
		buffer.append(player.team.name);
		tagData.appendTag(buffer, "name", false);
		tagData.appendTag(buffer, "level", true);
		buffer.append(player.team.level);
		tagData.appendTag(buffer, "level", false);
		tagData.appendTag(buffer, "car", true);
		buffer.append(player.team.car);
		tagData.appendTag(buffer, "car", false);
		tagData.appendTag(buffer, "region", true);
		buffer.append(player.team.region);
		tagData.appendTag(buffer, "region", false);
		tagData.appendTag(buffer, "team", false);
	}
	tagData.appendTag(buffer, "player", false);

	tagData.appendTag(buffer, "record", true);
	{
		// The player comes first, then each racer in loadRacers order, matching how load maps them
		// back.
		Racer[] tmpRacers = Racer.loadRacers();
		tagData.appendTag(buffer, "racer", true);
		{
			tagData.appendTag(buffer, "rank", true);
			buffer.append(player.rank).append(',');
			for(int i=0; i<tmpRacers.length; i++) {
				buffer.append(tmpRacers[i].rank);
				if(i<tmpRacers.length-1)
					buffer.append(',');
			}
			tagData.appendTag(buffer, "rank", false);
			tagData.appendTag(buffer, "money", true);
			// The money written here is player.driver.money, the same field that load restores and
			// getRacers sorts by.
			buffer.append(player.driver.money).append(',');
			for(int i=0; i<tmpRacers.length; i++) {
				buffer.append(tmpRacers[i].money);
				if(i<tmpRacers.length-1)
					buffer.append(',');
			}
			tagData.appendTag(buffer, "money", false);
		}
		tagData.appendTag(buffer, "racer", false);
		tagData.appendTag(buffer, "team", true);
		{
			tagData.appendTag(buffer, "rank", true);
			for(int i=0; i<teams.length; i++) {
				buffer.append(teams[i].rank);
				if(i<teams.length-1)
					buffer.append(',');
			}
			tagData.appendTag(buffer, "rank", false);
			tagData.appendTag(buffer, "money", true);
			for(int i=0; i<teams.length; i++) {
				buffer.append(teams[i].money);
				if(i<teams.length-1)
					buffer.append(',');
			}
			tagData.appendTag(buffer, "money", false);
		}
		tagData.appendTag(buffer, "team", false);

		int length = periods.size();

		for(int j=0; j<length; j++)
		{
			tagData.appendTag(buffer, "period", true);
			// The stored bytes are decoded with the platform default charset and trimmed before
			// being wrapped in a period tag again.
			buffer.append(new String((byte[])periods.elementAt(j)).trim());
			tagData.appendTag(buffer, "period", false);
		}
	}
	tagData.appendTag(buffer, "record", false);

	// Encoded with the platform default charset.
	return (buffer.toString().getBytes());
}

	// Returns the player's racer and all other racers, sorted by money in descending order
public final Racer[] getRacers()
{
	Racer[] tmpList;
	Racer[] racers = Racer.loadRacers();;

	tmpList = new Racer[racers.length+1];
	// The player's driver takes slot 0 before sorting, so its final position shows where it ranks
	// by money.
	tmpList[0] = player.driver;

	for(int i=1; i<tmpList.length; i++) {
		tmpList[i] = racers[i-1];
	}

	// a very slow exchange sort
	for(int i=0; i<tmpList.length-1; i++)
		for(int j=i; j>=0; j--) {
			// Each pass moves element i+1 left while it has more money, and ties keep their order.
			// For example, moneys 5, 9, 7 become 9, 5, 7 and then 9, 7, 5.
			if(tmpList[j].money < tmpList[j+1].money) {
				Racer tmp = tmpList[j];
				tmpList[j]   = tmpList[j+1];
				tmpList[j+1] = tmp;
			}
		}

	return tmpList;
}

	/**
	 * Returns the teams in the order Team.sortTeams gives with mode 1. When the player has no
	 * team, entries with id 0 are left out and the result is one shorter, which assumes exactly
	 * one such team.
	 */
	public final Team[] getTeams()	{

		int start = 0;
		if(player.hasTeam == false)
			start = 1;

		Team[] tmpTeams = Team.sortTeams(teams, (byte)1);
		Team[] newTeams = new Team[teams.length - start];
		int num = 0;
		for(int i = 0; i < tmpTeams.length; i++)
			if(player.hasTeam || tmpTeams[i].id != 0)
				newTeams[num++] = tmpTeams[i];

		return newTeams;
	}

}
