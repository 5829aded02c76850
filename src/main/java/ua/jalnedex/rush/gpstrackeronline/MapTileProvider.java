/*
 * A tile provider array with a single module: the tile source is built from the given file, and
 * one module provider reading that same file is appended to the inherited provider list.
 */
package ua.jalnedex.rush.gpstrackeronline;

import java.io.File;
import java.util.Collections;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;

public class MapTileProvider extends MapTileProviderArray {
	
	public MapTileProvider(IRegisterReceiver aRegisterReceiver, File pfile) {
		super(MapTileSource.createFromFile(pfile), aRegisterReceiver);
		
		// The cast holds because the source passed to super came from
		// MapTileSource.createFromFile.
		MapTileModuleProviderBase moduleProvider = new MapTileModuleProvider(
				aRegisterReceiver, pfile, (MapTileSource) this.getTileSource());
		
		MapTileModuleProviderBase [] pTileProviderArray = new MapTileModuleProviderBase[]{ moduleProvider };
		Collections.addAll(mTileProviderList, pTileProviderArray);
	}
}
