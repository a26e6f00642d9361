/*
 * Parses the shipped car, track and racer files inside the emulator, where ResourceStore reads the
 * game's resources, and checks their counts, ids, resource names and value ranges. The other two
 * tests run on plain Java. One seeds ResourceStore's cache and round-trips a save through load and
 * toBytes. The other sets the car and track unlock masks directly.
 */
package game.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pelnetor.io.ResourceStore;
import pelnetor.tools.StringUtils;
import testsupport.Emulator;

/** The quick race's data files as the game reads them, and the unlock rules its menus rest on. */
public class LogicDataTest {

	@Test
	public void dataFilesLoadAsTheGameReadsThem() throws Throwable {
		Emulator.call(getClass(), "loadData");
	}

	public static void loadData() {
		// The unlock marker is bit count+1, so the tag counts must equal the number of records.
		int count = Car.getCarCount();
		// Ids start at 1, and each resource name is "car" followed by the id.
		Car[] cars = Car.loadAll(ResourceStore.readResource("/car.txt"));
		assertEquals(4, count);
		assertEquals(count, cars.length);
		for (int i = 0; i < cars.length; i++) {
			assertEquals(i + 1, cars[i].id);
			assertEquals("car" + (i + 1), cars[i].resource);
			assertEquals(3, cars[i].stats.length);
			assertTrue(Integer.parseInt(cars[i].stats[0]) <= 100);
		}
		byte[] ids = ResourceStore.loadBytes("/track.txt", true);
		// Parsing with flag 0 must give Track.count() entries; with flag 1 each of six languages
		// gives three tracks.
		assertEquals(Track.parseTracks(ids, (byte) 0, 0).length, Track.count());
		String english = null;
		for (int lang = 0; lang < 6; lang++) {
			Track[] tracks = Track.parseTracks(ids, (byte) 1, lang);
			assertEquals(3, tracks.length);
			for (int i = 0; i < tracks.length; i++) {
				assertEquals(i + 1, tracks[i].id);
				assertEquals("t" + (i + 1), tracks[i].resource);
				assertTrue(tracks[i].length > 0 && tracks[i].length < 1000);
			}
			if (lang == 0) {
				english = tracks[0].name;
			} else {
				// Each other language's first track name must differ from the English one, so a
				// parse that ignored lang fails here.
				assertNotEquals(english, tracks[0].name);
			}
		}
		Racer[] racers = Racer.loadRacers();
		assertEquals(6, racers.length);
		for (int i = 0; i < racers.length; i++) {
			assertEquals(i + 1, racers[i].id);
			String[] skills = StringUtils.split(racers[i].skills, ',');
			assertEquals(2, skills.length);
			assertTrue(Integer.parseInt(skills[0]) >= 50 && Integer.parseInt(skills[1]) >= 50);
		}
	}

	@Test
	public void saveReadsBackAsWrittenAndRacersKeepTheirAge() {
		// The team and racer files are put in ResourceStore's cache, and Racer's cache is cleared
		// so that loadRacers reads these files.
		ResourceStore.cacheBytes("/team.txt", "<team><id>1</id><name>Rivals</name></team>".getBytes());
		ResourceStore.cacheBytes("/racer.txt", "<racer><id>1</id><name>Max</name><age>24</age></racer>".getBytes());
		Racer.clearCache();
		try {
			SaveData save = SaveData.getInstance();
			save.load(("<team><group>1,5</group><group>2,-1</group></team>"
					+ "<calender><year>3</year><period>2</period></calender>"
					+ "<player><avatar>1</avatar><name>Ann</name><region>UK</region><salary>50</salary>"
					+ "<money>500</money><reputation>0</reputation><car>1,2</car>"
					+ "<team><id>0</id><name>Own</name><level>1</level><car>2</car><region>1</region></team></player>"
					+ "<record><racer><rank>1,2</rank><money>300,400</money></racer>"
					+ "<team><rank>1,2</rank><money>10,20</money></team></record>").getBytes());
			// The second load reads what toBytes wrote, so the asserts below check the values
			// after a full round trip.
			save.load(save.toBytes());
			// group "high,low": 1,5 is 0x105 and 2,-1 is 0x2ff
			assertEquals(0x105, save.teams[0].group);
			assertEquals(0x2ff, save.teams[1].group);
			assertEquals(500, Player2.getInstance().money);
			assertEquals(400, Racer.loadRacers()[0].money);
			// The save carries no age, so 24 can only come from racer.txt.
			assertEquals(24, Racer.loadRacers()[0].age);
		} finally {
			// Both caches are cleared even on failure, so later tests do not see the files seeded
			// here.
			Racer.clearCache();
			ResourceStore.clearCache();
		}
	}

	@Test
	public void unlockBitsOpenCarsAndTracksById() {
		// Mask 1 opens car 1 only; unlock(3) then adds car 3 and leaves car 2 shut.
		Car.unlockedMask = 1;
		assertTrue(Car.isAvailable(1, true));
		assertFalse(Car.isAvailable(2, true));
		Car.unlock(3);
		assertTrue(Car.isAvailable(3, true));
		assertFalse(Car.isAvailable(2, true));
		// 0x10101 sets bits 0, 8 and 16. Track 9 reads as unlocked and track 2 does not, which
		// fits track n sitting on bit n-1.
		Track.unlockedTracks = 0x10101L;
		assertTrue(Track.isUnlocked(9));
		assertFalse(Track.isUnlocked(2));
		Track.unlock(2);
		assertTrue(Track.isUnlocked(2));
	}
}
