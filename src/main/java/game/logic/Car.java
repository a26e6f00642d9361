/*
 * Reads car entries from the tagged /car.txt resource and tracks unlocked cars in a static
 * bitmask. isAvailable answers either from that mask or from the car ids held by the player's own
 * team, where the car id sits in bits 8 to 15 of each entry. carCount is a shared cache filled by
 * loadAll or getCarCount.
 */
package game.logic;

import pelnetor.tools.TaggedData;

public final class Car {
    public static int unlockedMask = 1; // bit (id - 1) is set for each unlocked car

    private static int carCount = 0; // cached number of cars

    public int id;
    public String name;
    public int price;
    public String resource;
    public String[] stats;

    public static final void unlock(int carId) {
        // Car n owns bit n - 1, so unlock(3) turns a mask of 1 into 5. Java shifts use only the
        // low five bits of the count, so id 33 lands on car 1's bit.
        unlockedMask = unlockedMask | (1 << (carId - 1));
    }

    public static final boolean isAvailable(int id, boolean unlockOnly) {
        if (unlockOnly) {
            return ((unlockedMask & (1 << (id - 1))) > 0);
        }else {
            Player2 player = Player2.getInstance();
            if (player.hasTeam && player.carIds != null) {
                for (int i = 0; i < player.carIds.length; i++) {
                    // Example: an entry of 0x0305 holds car id 3.
                    if (id == (player.carIds[i] & 0xff00) >> 8) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public Car() {
    }

    /**
     * Scans entry indexes until the id tag matches. A missing tag reads as -1 and ends the search,
     * leaving id -1 for an unknown car.
     */
    public Car(int id) {
        pelnetor.tools.TaggedData data = new pelnetor.tools.TaggedData();
        data.load(pelnetor.io.ResourceStore.loadBytes("/car.txt", true));
        int count = 0;
        int _id = data.getTagInt("id", -1, 0);
        while (_id != id && _id > 0) {
            count++;
            _id = data.getTagInt("id", -1, count);
        }
        if (_id > 0) {
            this.id = _id;
            name = data.getTagContent("name", count);
            price = data.getTagInt("price", 0, count);
            String description = data.getTagContent("description", count);
            resource = data.getTagContent("res", count);
            stats = pelnetor.tools.StringUtils.split(
                    data.getTagContent("point", count), ',');
            String group = data.getTagContent("group", count);
        } else {
            this.id = -1;
        }
    }

    /**
     * The ids are read from ds, but each Car re-reads /car.txt to fill its fields, so ds only
     * decides which ids are built and in what order. An exception ends the loop and keeps the cars
     * built so far.
     */
    public static final Car[] loadAll(byte[] ds) {
        java.util.Vector v = new java.util.Vector();
        TaggedData data =new TaggedData();
        data.load(ds);
        int count = 0;
        int id = data.getTagInt("id", 0, 0);
        try {
            while (id > 0) {
                v.addElement(new Car(id));
                count++;
                id = data.getTagInt("id", 0, count);
            }
        } catch (Exception e) {
        }

        carCount = v.size();

        Car[] cars = new Car[carCount];
        for (int i = 0; i < carCount; i++) {
            cars[i] = (Car) v.elementAt(i);
        }
        return cars;
    }

    public static final int getCarCount() {
        // Zero means not counted yet, so a file with no car tags is reloaded on each call.
        if (carCount == 0) {
            TaggedData data = new TaggedData();
            data.load(pelnetor.io.ResourceStore.loadBytes("/car.txt", true));
            carCount = data.countTag("car");
        }
        return carCount;
    }
}
