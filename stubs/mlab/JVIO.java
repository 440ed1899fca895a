// Stand-in for the scanning controller's numbered channels to the PC client. The controller is a
// device that is not here: the channels are carried over the standard streams as text lines
// "<channel> <word> <word> ...".
package mlab;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;

public class JVIO
{
	static BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
	static boolean ended = false;
	// Words the client sent, waiting on each channel until that channel is read.
	static HashMap<Integer, LinkedList<Integer>> queues = new HashMap<Integer, LinkedList<Integer>>();

	int channel;
	int recordWords;

	// The last four settings are the controller's buffers, which this stand-in does not need.
	public JVIO( int channel, int recordWords, int setting1, int setting2, int setting3, int setting4 )
	{
		this.channel = channel;
		this.recordWords = recordWords;
	}

	static LinkedList<Integer> queue( int channel )
	{
		LinkedList<Integer> queue = queues.get( channel );
		if( queue == null )
		{
			queue = new LinkedList<Integer>();
			queues.put( channel, queue );
		}
		return queue;
	}

	public int Write( int[] buf, int records, int timeout )
	{
		return WriteEx( buf, 0, records, timeout );
	}

	public int WriteEx( int[] buf, int offset, int records, int timeout )
	{
		StringBuilder line = new StringBuilder().append( channel );
		for( int i = offset * recordWords; i < ( offset + records ) * recordWords; i++ )
		{
			line.append( ' ' ).append( buf[i] );
		}
		System.out.println( line );
		return records;
	}

	public int Read( int[] buf, int records, short timeout, boolean wait )
	{
		int words = records * recordWords;
		LinkedList<Integer> queue = queue( channel );
		while( queue.size() < words && !ended )
		{
			String line = null;
			try
			{
				line = in.readLine();
			}
			catch( IOException e )
			{
				line = null;
			}
			if( line == null )
			{
				ended = true;
			}
			else if( line.trim().length() > 0 )
			{
				String[] parts = line.trim().split( "\\s+" );
				LinkedList<Integer> target = queue( Integer.parseInt( parts[0] ) );
				for( int i = 1; i < parts.length; i++ )
				{
					target.add( Integer.parseInt( parts[i] ) );
				}
			}
		}
		if( queue.size() < words )
		{
			// Nothing more will come: wait as the controller does, then report no records.
			do
			{
				Simple.Sleep( timeout < 0 ? 60000 : timeout );
			} while( timeout < 0 );
			return 0;
		}
		for( int i = 0; i < words; i++ )
		{
			buf[i] = queue.removeFirst();
		}
		return records;
	}

	public void Invalidate()
	{
		System.out.flush();
	}

	public void Close()
	{
	}
}
