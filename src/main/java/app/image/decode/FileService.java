package app.image.decode;

/** File access service shared by every ImageDecodeConfig (Glide's package-private FileService). */
public final class FileService {
}
