/*
 * Empty holder type with a nested Provider interface that supplies instances.
 */
package source.loading;

public final class ProviderHolder {

    public interface Provider {
        ProviderHolder get();
    }

    public ProviderHolder() {
    }
}
