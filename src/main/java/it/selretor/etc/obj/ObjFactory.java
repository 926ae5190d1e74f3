package it.selretor.etc.obj;

import it.selretor.util.Log;

/**
 * Maps a type tag to a new object with the given id.
 */
public class ObjFactory {
	public Obj newObj(String id, String type) {
		Log.vv("ObjFactory: Creating obj; id = " + id + ", type = " + type);
		
		// type must not be null. Listed types without a class here return null, so callers must
		// check for null. Any other type throws IllegalArgumentException.
		if(type.equals("obj")) {
			return new Obj(id);
		} else {
		
			// Folder object
			if(type.equals("folder"))
				return new FolderObj(id);
		
			// Article object
			else if(type.equals("article"))
				return new ArticleObj(id);
		
			// Ad object
			else if(type.equals("ad"))
				return new AdObj(id);
		
			// Topic object
			else if(type.equals("topic"))
				return new TopicObj(id);
		
			// Trek object
			else if(type.equals("trek"))
				return new TrekObj(id);

			// POI object
			else if(type.equals("poi"))
				return new PoiObj(id);

			// Track object
			else if(type.equals("track"))
				return new TrackObj(id);

			// Altimetry object
			else if(type.equals("altimetry"))
				return new AltimetryObj(id);
		
			// Tileset object
			else if(type.equals("tileset"))
				return new TilesetObj(id);
		
			// Photo object
			else if(type.equals("photo"))
				return null; 
		
			// Icon object
			else if(type.equals("icon"))
				return null; 

			// Sheet object
			else if(type.equals("sheet"))
				return null; 

			// Weather object
			else if(type.equals("weather"))
				return null; 

			// Contact object
			else if (type.equals("contact"))
				return null;

			// Throw exception
			else
				throw new IllegalArgumentException("ObjFactory: " +
												   "Unknown obj type " + type);
		}
	}
}
