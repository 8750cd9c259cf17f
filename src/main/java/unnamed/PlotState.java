package unnamed;

/** A name under which some parts of GraphCanvas reach the shared {@link DisplayState}. */
public class PlotState extends DisplayState {
}
