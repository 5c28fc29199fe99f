/*
 * Holds a playlist's settings and ordered tracks. Storage reads and writes it as the key=value
 * file described below, and Expander builds a fresh one from parallel arrays. Both helpers fill a
 * private empty Playlist, and the public constructor then copies what a Storage loaded. escape and
 * unescape keep backslashes, bars and line breaks in values from breaking the line format.
 */
package com.obritra.roro;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its settings and its tracks. Storage keeps it in one of the app's files, as UTF-8
 * text of key=value lines:
 *
 * <pre>
 * saved=1767225600000
 * id=morning
 * name=Morning news
 * basePath=/sdcard/Music
 * flags=0
 * options=shuffle
 * extras=
 * track=headlines.mp3|Headlines|Top stories at seven|audio/mpeg
 * track=weather.mp3|Weather||audio/mpeg
 * </pre>
 *
 * saved is when the file was written, in milliseconds since 1970. A key left out is null, or 0 for
 * saved and flags. Each track line is one track, file|title|description|type, in playlist order;
 * fields left off the end are empty. In any value \\ stands for a backslash, \| for |, \n for a
 * new line and \r for a carriage return. Blank lines are skipped. A line with another key, or
 * without =, makes the file unreadable.
 */
public class Playlist
{
	public String id;
	public String name;
	public String basePath;
	public int flags;
	public String options;
	public String extras;
	public final List<Track> tracks=new ArrayList<Track>();

	private Playlist()
	{
	}

	/**
	 * The playlist that storage has loaded.
	 */
	public Playlist(Storage storage,Context context)
	{
		// The copy gets its own track list but shares the Track objects with the loaded playlist.
		Playlist loaded=storage.playlist;

		id=loaded.id;
		name=loaded.name;
		basePath=loaded.basePath;
		flags=loaded.flags;
		options=loaded.options;
		extras=loaded.extras;
		tracks.addAll(loaded.tracks);
	}

	private static String item(String[] items,int i)
	{
		// A missing index gives "": with two fields, index 3 reads as "".
		return(i<items.length ? items[i] : "");
	}

	private static String escape(String text)
	{
		// Null saves as "", so a null track field loads back as "".
		if(text==null)
			return("");

		// Backslashes are doubled first; otherwise the backslash added for | would be doubled too,
		// turning a|b into a\\|b instead of a\|b.
		return(text.replace("\\","\\\\").replace("|","\\|").replace("\n","\\n").replace("\r","\\r"));
	}

	/**
	 * Undoes escape. With split, an unescaped | also ends a field.
	 */
	private static String[] unescape(String text,boolean split)
	{
		List<String> fields=new ArrayList<String>();
		StringBuilder field=new StringBuilder();

		for(int i=0;i<text.length();i++)
		{
			char c=text.charAt(i);

			// A trailing lone backslash is kept as is, and any other escaped character stands for
			// itself, so \x gives x.
			if(c=='\\' && i+1<text.length())
			{
				c=text.charAt(++i);
				field.append(c=='n' ? '\n' : c=='r' ? '\r' : c);
			}
			else if(c=='|' && split)
			{
				fields.add(field.toString());
				field.setLength(0);
			}
			else
				field.append(c);
		}

		// The last field is always added, so even "" yields one element; a|b\|c with split gives a
		// and b|c.
		fields.add(field.toString());

		return(fields.toArray(new String[0]));
	}

	public static class Track
	{
		public String file;
		public String title;
		public String description;
		public String type;

		public Track(String file,String title,String description,String type)
		{
			this.file=file;
			this.title=title;
			this.description=description;
			this.type=type;
		}
	}

	/**
	 * Loads a playlist from, or saves one to, a file among the app's files (format above).
	 */
	public static class Storage
	{
		/**
		 * A load stays PENDING until it ends, so that it never overwrites a CANCELLED set by
		 * another thread. RUNNING is not used.
		 */
		public enum State
		{
			PENDING,
			RUNNING,
			CANCELLED,
			FAILED,
			DONE
		}

		/**
		 * volatile, so a CANCELLED written by another thread is seen by the load loop.
		 */
		public volatile State state=State.PENDING;
		/**
		 * Stays 0 when the file has no saved line.
		 */
		public long savedTime;
		private final Playlist playlist;

		public Storage()
		{
			playlist=new Playlist();
		}

		public Storage(Playlist playlist)
		{
			this.playlist=playlist;
		}

		public boolean isCancelled()
		{
			return(state==State.CANCELLED);
		}

		/**
		 * FileNotFoundException when the file is absent, IOException when it can't be read or is
		 * not in the format. Setting state to CANCELLED from another thread stops the load at the
		 * next line, and state stays CANCELLED.
		 */
		public void load(Context context,String filename) throws IOException
		{
			try
			{
				BufferedReader reader=new BufferedReader(new InputStreamReader(context.openFileInput(filename),"UTF-8"));

				try
				{
					String line;

					// Cancellation is checked before each line, so a cancelled load may leave the
					// playlist partly filled.
					while(!isCancelled() && (line=reader.readLine())!=null)
					{
						if(!line.isEmpty())
							readLine(line);
					}
				}
				finally
				{
					reader.close();
				}
			}
			catch(IOException e)
			{
				// FileNotFoundException passes through here too, leaving state FAILED before it is
				// rethrown.
				state=State.FAILED;
				throw e;
			}

			if(!isCancelled())
				state=State.DONE;
		}

		private void readLine(String line) throws IOException
		{
			// Splits at the first =, so values may themselves contain =.
			int equals=line.indexOf('=');

			if(equals<0)
				throw new IOException("Not a key=value line: "+line);

			String key=line.substring(0,equals);
			String value=line.substring(equals+1);

			try
			{
				switch(key)
				{
					case "saved":
						savedTime=Long.parseLong(value);
						break;
					case "id":
						// Without split, unescape returns exactly one element.
						playlist.id=unescape(value,false)[0];
						break;
					case "name":
						playlist.name=unescape(value,false)[0];
						break;
					case "basePath":
						playlist.basePath=unescape(value,false)[0];
						break;
					case "flags":
						playlist.flags=Integer.parseInt(value);
						break;
					case "options":
						playlist.options=unescape(value,false)[0];
						break;
					case "extras":
						playlist.extras=unescape(value,false)[0];
						break;
					case "track":
						String[] fields=unescape(value,true);

						// For example, a|b|c|d|e is rejected, while fewer than four fields are
						// padded with "".
						if(fields.length>4)
							throw new IOException("More than four fields: "+line);

						playlist.tracks.add(new Track(fields[0],item(fields,1),item(fields,2),item(fields,3)));
						break;
					default:
						throw new IOException("Unknown key: "+line);
				}
			}
			catch(NumberFormatException e)
			{
				// Wrapped so that load's callers only see IOException; one bad saved or flags
				// value fails the whole file.
				throw new IOException("Not a number: "+line,e);
			}
		}

		/**
		 * Writes the playlist with the time of saving, which becomes savedTime.
		 */
		public void save(Context context,String filename) throws IOException
		{
			// Set before the file is opened, so it changes even if the write then fails.
			savedTime=System.currentTimeMillis();

			Writer writer=new OutputStreamWriter(context.openFileOutput(filename,Context.MODE_PRIVATE),"UTF-8");

			try
			{
				writer.write("saved="+savedTime+"\n");
				write(writer,"id",playlist.id);
				write(writer,"name",playlist.name);
				write(writer,"basePath",playlist.basePath);
				// flags is always written, even when 0, unlike the text keys that may be null.
				writer.write("flags="+playlist.flags+"\n");
				write(writer,"options",playlist.options);
				write(writer,"extras",playlist.extras);

				for(Track track:playlist.tracks)
					writer.write("track="+escape(track.file)+"|"+escape(track.title)+"|"+escape(track.description)+"|"+escape(track.type)+"\n");
			}
			finally
			{
				writer.close();
			}
		}

		/**
		 * A null value is left out, so it loads back as null.
		 */
		private static void write(Writer writer,String key,String value) throws IOException
		{
			if(value!=null)
				writer.write(key+"="+escape(value)+"\n");
		}
	}

	/**
	 * Builds a playlist of the tracks given to addTracks, with the settings in its public fields.
	 */
	public static class Expander
	{
		/**
		 * PENDING until build, as in Storage.State. RUNNING is not used.
		 */
		public enum State
		{
			PENDING,
			RUNNING,
			CANCELLED,
			DONE
		}

		public String basePath;
		public int flags;
		public String options;
		public String extras;
		public volatile State state=State.PENDING;
		/**
		 * One instance for the Expander's life: addTracks appends to it, and each build returns
		 * the same object.
		 */
		private final Playlist playlist=new Playlist();

		public Expander(String id,String name)
		{
			playlist.id=id;
			playlist.name=name;
		}

		public void cancel()
		{
			state=State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return(state==State.CANCELLED);
		}

		/**
		 * One track per file. An array shorter than files gives "" to the tracks it lacks.
		 */
		public Expander addTracks(String[] files,String[] titles,String[] descriptions,String[] trackTypes)
		{
			// The files array sets the track count; extra titles, descriptions or types are
			// ignored.
			for(int i=0;i<files.length;i++)
				playlist.tracks.add(new Track(files[i],item(titles,i),item(descriptions,i),item(trackTypes,i)));

			return(this);
		}

		/**
		 * Null when cancelled.
		 */
		public Playlist build()
		{
			// A cancelled build leaves state CANCELLED; the public settings are copied into the
			// playlist only past this check.
			if(isCancelled())
				return(null);

			playlist.basePath=basePath;
			playlist.flags=flags;
			playlist.options=options;
			playlist.extras=extras;
			state=State.DONE;

			return(playlist);
		}
	}
}
