package focus;

import keyboard.model.KeyboardModel;

public abstract class FocusControllerFactory {
    /**
     * Creates instance of {@link FocusController}, depending on the passed capabilities
     * @param inputCapabilities input capabilities, which define type of {@link FocusController}
     * @param predictiveInput predictive mode. If set, {@link PredictionFocusController} will be returned, otherwise
     * {@link ButtonFocusController}
     * @param model instance of {@link KeyboardModel}
     * @return a {@link FocusController} implementation, depending on the passed capabilities
     */
    public static FocusController createController(int inputCapabilities, boolean predictiveInput, KeyboardModel model) {
        // 0 means no controlling device; a no-op controller then takes every call.
        if (inputCapabilities == 0) {
            return new NoOpFocusController(model);
        }

        // Any of bits 1, 2 or 4 gives a real controller; other non-zero values throw, e.g. 8,
        // while 9 passes because bit 1 is set.
        if ((inputCapabilities & 1) == 1 ||
                (inputCapabilities & 2) == 2 ||
                (inputCapabilities & 4) == 4) {
            return predictiveInput ? new PredictionFocusController(model) : new ButtonFocusController(model);
        } else {
            throw new IllegalArgumentException("Unknown or unhandled capability provided: " + inputCapabilities);
        }
    }
}
