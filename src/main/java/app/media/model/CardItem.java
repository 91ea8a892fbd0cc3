package app.media.model;

/** A card shown in the rows and grids: a series or an episode. */
public interface CardItem {
    String key();
}
