package unnamed;

/** 系统/环境: the sound settings during a game; leaving them returns to the command. */
public final class EndingCanvas extends OptionsCanvas {

    public EndingCanvas(GameController controller) {
        super(controller);
    }
}
