package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple circular queue
 * @param <TType> type to queue.
 */
class CircularQueue<TType>
{
	/**
	 * Initializes a new instance of the CircularQueue class.
	 * @param size size of buffer. 
	 */
	CircularQueue( int size )
	{
		// A size of zero or less becomes 1 so indexing the array always works.
		if( size <= 0 )
			size = 1;

		this.m_array = new Object[ size ];
		this.m_nextIndex = 0;
	}
	/**
	 * Array for lifo queue.
	 */
	private Object[] m_array;
	
	/**
	 * Index of next item
	 */
	private int m_nextIndex;
	
	/**
	 * Adds an item to the queue
	 * @param item item to add.
	 */
	void Add( TType item )
	{
		// Null items are ignored because Enumerate treats a null slot as the end of the data.
		if( item != null )
		{
			m_array[ m_nextIndex ] = item;

			m_nextIndex++;

			// Wrapping to 0 means the oldest item is overwritten once the buffer is full.
			if( m_nextIndex >= m_array.length )
			{
				m_nextIndex = 0;
			}
		}
	}
	
	/**
	 * Enumerates the queue returning all elements
	 * @return returning all elements.
	 */
	List<TType> Enumerate()
	{
		int x = this.m_nextIndex;
		List<TType> l = new ArrayList<TType>();

		// Reads back from the newest item, so results are newest first; at most length items are
		// returned.
		int i = x - 1;

		if( i < 0 )
			i = m_array.length - 1;

		int nd = m_array.length;

		while( nd > 0 )
		{
			Object o = m_array[ i ];

			if( o == null )
				break;

			@SuppressWarnings( "unchecked" )
			TType item = (TType)o;

			l.add( item );

			i--;

			if( i < 0 )
				i = m_array.length - 1;

			nd--;
		}

		return l;
	}

	/**
	 * Resets the queue clearing all values
	 */
	void Reset()
	{
		this.m_array = new Object[ this.m_array.length ];
		this.m_nextIndex = 0;
	}
}
