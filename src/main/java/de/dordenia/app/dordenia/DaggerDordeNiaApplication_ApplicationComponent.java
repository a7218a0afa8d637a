/*
 * A component with no dependencies: builder() and create() both give a new instance, and inject on
 * TracksListActivity does nothing.
 */
package de.dordenia.app.dordenia;

public final class DaggerDordeNiaApplication_ApplicationComponent implements DordeNiaApplication.ApplicationComponent {
  private DaggerDordeNiaApplication_ApplicationComponent() {

  }

  public static Builder builder() {
    return new Builder();
  }

  public static DordeNiaApplication.ApplicationComponent create() {
    return new Builder().build();
  }

  @Override
  public void inject(TracksListActivity tracksListActivity) {
  }

  public static final class Builder {
    private Builder() {
    }

    public DordeNiaApplication.ApplicationComponent build() {
      return new DaggerDordeNiaApplication_ApplicationComponent();
    }
  }
}
