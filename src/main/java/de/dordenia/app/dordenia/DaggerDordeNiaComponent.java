/*
 * Same shape for DordeNiaComponent: a no-dependency builder that returns new instances, with an
 * inject method that sets nothing.
 */
package de.dordenia.app.dordenia;

public final class DaggerDordeNiaComponent implements DordeNiaComponent {
  private DaggerDordeNiaComponent() {

  }

  public static Builder builder() {
    return new Builder();
  }

  public static DordeNiaComponent create() {
    return new Builder().build();
  }

  @Override
  public void inject(TracksListActivity tracksListActivity) {
  }

  public static final class Builder {
    private Builder() {
    }

    public DordeNiaComponent build() {
      return new DaggerDordeNiaComponent();
    }
  }
}
