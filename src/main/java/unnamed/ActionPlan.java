package unnamed;

/** What one enemy unit does in its battle turn: its action and the targets or steps it found. */
public final class ActionPlan {
    public byte action;
    public byte[] entries;
    public byte count;
}
