/*
 * Lets Dagger inject TrackerService by handing out its existing static shared instance.
 */
package de.dordenia.app.dordenia.tracking;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class TrackerServiceModule {

    @Provides
    @Singleton
    TrackerService provideTrackerService() {
        return TrackerService.sharedInstance;
    }
}
