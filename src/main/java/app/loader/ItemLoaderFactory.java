/*
 * Supplies media3 HLS playlist parsers. The no-argument form serves a first playlist load. The
 * two-argument form receives the multivariant playlist and the previous media playlist, so a
 * refreshed media playlist is parsed against that earlier state.
 */
package app.loader;

import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

public final class ItemLoaderFactory implements HlsPlaylistParserFactory {
    @Override
    public final ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser() {
        return new HlsPlaylistParser();
    }

    @Override
    public final ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(HlsMultivariantPlaylist rootItem, HlsMediaPlaylist previousItem) {
        return new HlsPlaylistParser(rootItem, previousItem);
    }
}
