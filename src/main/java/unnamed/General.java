package unnamed;

/** A general: a person who serves a lord, waits to be employed or hides in a city. */
public final class General {
    /**
     * The index in GameData.generals and the name of the avatar image.
     */
    public short id;
    public String name;
    public byte command;
    public byte force;
    public byte intellect;
    public byte politics;
    public byte charm;
    public byte speed;
    public byte unitType;
    public byte weaponA;
    public byte weaponB;
    public short soldiers;
    public byte loyalty;
    public byte hp;
    public byte maxHp;
    public byte level;
    public short experience;
    public boolean selected;
    public byte result;

    public General() {
    }
}
