/*
 * Supplies the login screen's background paint, either a vertical gradient or a flat colour.
 */
package styles;

import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

public final class LoginTheme
{
    public LinearGradient getBackgroundColorGradient()
    {
        Stop[] stops = new Stop[] { new Stop(0.0, Color.web("#3d486f", 1.0)), new Stop(1.0, Color.web("#252b40", 1.0))};
        // Proportional coordinates run top to bottom, fading from the first stop to the second.
        LinearGradient lg = new LinearGradient(0.0, 0.0, 0.0, 1.0, true, CycleMethod.NO_CYCLE, stops);
        return lg;
    }
    public Color getBackgroundColor()
    {
        // Matches the gradient's bottom stop.
        return Color.web("#252b40", 1.0);
    }
}
