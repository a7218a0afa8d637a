package de.dordenia.app.dordenia;

import dagger.Component;
import de.dordenia.app.dordenia.tracking.TrackerServiceModule;

import javax.inject.Singleton;

@Singleton
@Component(modules = TrackerServiceModule.class)
public interface DordeNiaComponent {
    void inject(TracksListActivity tracksListActivity);
}
