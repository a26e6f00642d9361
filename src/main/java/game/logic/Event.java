/*
 * Loads one event by id from the tagged /event.txt resource, keeping its id, track and length.
 * getEventCount caches the number of event tags, which Championship uses to draw random event ids.
 */
package game.logic;

public final class Event {
    public int id;
    public int track;
    public int length;
    private static int eventCount;

    public Event() {
    }

    /**
     * A missing id tag reads as 0 and stops the scan, leaving id -1 for an unknown id.
     */
    public Event(int id) {
        pelnetor.tools.TaggedData data = new pelnetor.tools.TaggedData();
        data.load(pelnetor.io.ResourceStore.loadBytes("/event.txt", true));
        int count = 0;
        int _id = data.getTagInt("id", 0, 0);
        while (_id != id && _id > 0) {
            count++;
            _id = data.getTagInt("id", 0, count);
        }
        if (_id > 0) {
            load(data.getTagBytes("event", count));
        } else {
            this.id = -1;
        }
    }

    private void load(byte[] ds) {
        pelnetor.tools.TaggedData data = new pelnetor.tools.TaggedData();
        data.load(ds);
        this.id = data.getTagInt("id", 0, 0);
        int region = data.getTagInt("region", 0, 0);
        this.track = data.getTagInt("track", 0, 0);
        int condition = data.getTagInt("condition", 0, 0);
        int award = data.getTagInt("award", 0, 0);
        this.length = data.getTagInt("length", 0, 0);
    }

    public static final int getEventCount() {
        // Zero means not counted yet, so a file with no event tags is reloaded on every call.
        if (eventCount == 0) {
            pelnetor.tools.TaggedData data = new pelnetor.tools.TaggedData();
            data.load(pelnetor.io.ResourceStore.loadBytes("/event.txt", true));
            eventCount = data.countTag("event");
        }
        return eventCount;
    }
}
