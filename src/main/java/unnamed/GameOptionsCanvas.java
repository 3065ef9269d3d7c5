package unnamed;

/** 系统/环境: the sound settings during a game; leaving them returns to the command. */
public final class GameOptionsCanvas extends OptionsCanvas {

    /**
     * No title is set, so closing calls controller.refresh().
     */
    public GameOptionsCanvas(GameController controller) {
        super(controller);
    }
}
