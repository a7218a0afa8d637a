/*
 * Dagger factory that supplies TrackerService through TrackerServiceModule, and fails with the
 * given message if the module returns null.
 */
package de.dordenia.app.dordenia.tracking;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TrackerServiceModule_ProvideTrackerServiceFactory implements Factory<TrackerService> {
  private final TrackerServiceModule module;

  public TrackerServiceModule_ProvideTrackerServiceFactory(TrackerServiceModule module) {
    this.module = module;
  }

  @Override
  public TrackerService get() {
    return provideTrackerService(module);
  }

  public static TrackerServiceModule_ProvideTrackerServiceFactory create(TrackerServiceModule module) {
    return new TrackerServiceModule_ProvideTrackerServiceFactory(module);
  }

  public static TrackerService provideTrackerService(TrackerServiceModule instance) {
    // The module returns the static shared instance, which is created when TrackerService loads,
    // so this check passes.
    return Preconditions.checkNotNull(instance.provideTrackerService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
