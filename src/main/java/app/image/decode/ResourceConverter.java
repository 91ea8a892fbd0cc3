package app.image.decode;

/** Thumbnail query handed to ImageDecodeConfig (Glide's package-private ThumbnailQuery). */
public interface ResourceConverter {
}
