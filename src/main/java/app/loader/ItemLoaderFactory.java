package app.loader;

import source.loading.LoadTask;

public final class ItemLoaderFactory implements LoaderFactory {
    @Override
    public final LoadTask.Parser<LoadedItem> createParser() {
        return new ItemParser();
    }

    /**
     * Each call builds a new parser that receives the root and previous items.
     */
    @Override
    public final LoadTask.Parser<LoadedItem> createParserFor(RootItem rootItem, PreviousItem previousItem) {
        return new ItemParser(rootItem, previousItem);
    }
}
