/*
 * Looks up a championship by id in the tagged /championship.txt resource and keeps its header
 * values and raw event list. buildEvents, called directly or through setEventList, turns that list
 * into Event objects, making a random list when none is set. Each Event then loads its own data
 * from /event.txt.
 */
package game.logic;

public final class Championship {
    public int id;
    public byte happen;
    public byte trackCount;
    private String event;
    public Event[] events;
    public int[] ticketIds;
    public int[] eventOrder;
    public int[] teams;
    public int[] points;
    public int scoring;

    public Championship() {
    }

    /**
     * A missing id tag reads as 0 and ends the scan, so an unknown id leaves id -1 and every other
     * field at its default.
     */
    public Championship(int id) {
        pelnetor.tools.TaggedData data = new pelnetor.tools.TaggedData();
        data.load(pelnetor.io.ResourceStore.loadBytes("/championship.txt", true));
        int count = 0;
        int _id = data.getTagInt("id", 0, 0);
        while (_id != id && _id > 0) {
            count++;
            _id = data.getTagInt("id", 0, count);
        }
        if (_id > 0) {
            // load sets id from the nested block's own id tag rather than from the argument.
            load(data.getTagBytes("championship", count));
        } else {
            this.id = -1;
        }
    }

    /**
     * happen and trackCount are parsed with Byte.parseByte, which throws on non-numeric text or values
     * outside -128 to 127. A null tag leaves them 0.
     */
    private void load(byte[] ds) {
        pelnetor.tools.TaggedData data = new pelnetor.tools.TaggedData();
        data.load(ds);
        id = data.getTagInt("id", 0, 0);
        int ticket = data.getTagInt("ticket", 0, 0);
        String name = data.getTagContent("name", 0);
        String desc = data.getTagContent("description", 0);
        String level = data.getTagContent("level", 0);
        if (level != null) {
            byte b = Byte.parseByte(level);
        }
        String happen = data.getTagContent("happen", 0);
        if (happen != null) {
            this.happen = Byte.parseByte(happen);
        }
        String period = data.getTagContent("period", 0);
        if (period != null) {
            this.trackCount = Byte.parseByte(period);
        }
        String event = data.getTagContent("event", 0);
        // Stored unparsed: buildEvents splits it later, and setEventList replaces it.
        this.event = event;
        int condition = data.getTagInt("condition", 0, 0);
        int award = data.getTagInt("award", 0, 0);
    }

    public static final int pointsScoring() {
        return 1;
    }

    /**
     * Passing null or an empty string makes buildEvents generate a random list of trackCount
     * events.
     */
    public final void setEventList(String ev) {
        this.event = ev;
        buildEvents();
    }

    /**
     * Without an event list, this makes trackCount random event ids joined by commas; trackCount 3
     * gives three ids. Id 0 is bumped to 1 because ids of 0 or less mean not found. Each Event
     * re-reads its file.
     */
    public final void buildEvents() {
        if (this.event == null || this.event.length() == 0) {
            this.event = "";
            for (int i = 0; i < this.trackCount; i++) {
                int track = pelnetor.math.FixedMath.random(game.logic.Event.getEventCount());
                if (track == 0) {
                    track++;
                }
                this.event += track;
                if (i < this.trackCount - 1) {
                    this.event += ",";
                }
            }
        }
        // Each piece must be a decimal integer, or Integer.parseInt throws a
        // NumberFormatException. An id with no entry gives an Event whose id is -1.
        String[] events = pelnetor.tools.StringUtils.split(this.event, ',');
        this.events = new game.logic.Event[events.length];
        for (int i = 0; i < events.length; i++) {
            this.events[i] = new game.logic.Event(Integer.parseInt(events[i]));
        }
    }
}
