package unnamed;

/** What the slot chooser shows of a saved game: its region's name and date. */
public final class SaveSlot {
    /**
     * A null tag marks an empty slot.
     */
    public String tag;
    public byte month;
    public short year;
}
