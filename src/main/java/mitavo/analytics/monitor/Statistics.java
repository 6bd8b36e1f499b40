/*
 * Keeps a list of sessions for one statistics ID, plus the current session: StartSession adds a
 * new one and EndSession ends and clears it. CreateSnapshotCopy deep-copies only the current
 * session and shares the rest by reference. SubtractSnapshotCopy takes such a snapshot back out of
 * this object. Copy deep-copies every session.
 */
package mitavo.analytics.monitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Represents the statistics gathered from the client
 */
class Statistics implements Serializable {
	private static final long serialVersionUID = 8430960326423408043L;
	
	final List<Session> Sessions;

	Session CurrentSession;

	private UUID m_ID;
	
	int Version;

	public Statistics() {
		m_ID = UUID.randomUUID();
		Version = 0;
		Sessions = new ArrayList<Session>();
	}
	
	public Statistics Copy() {
		Statistics clone = new Statistics();
		// Copy keeps the ID but not Version, which stays 0 from the constructor.
		clone.m_ID = m_ID;
		
		for (Session session : Sessions) {
			Session copy = session.Copy();
			clone.Sessions.add(copy);
			// Reference comparison makes the clone's CurrentSession point at its own copy rather
			// than at the original session.
			if (session == CurrentSession) {
				clone.CurrentSession = copy;
			}
		}
		return clone;
	}

	public Statistics CreateSnapshotCopy() {
		Statistics snapshotCopy = new Statistics();
		snapshotCopy.Version = Version;
		snapshotCopy.m_ID = m_ID;
		for(Session session: Sessions) {
			if(session == CurrentSession) {
				// Every other session is added by reference, so the snapshot and this object share
				// those Session objects.
				snapshotCopy.CurrentSession = session.CreateSnapshotCopy();
				snapshotCopy.Sessions.add(snapshotCopy.CurrentSession);				
			}				
			else {
				snapshotCopy.Sessions.add(session);				
			}
		}
		return snapshotCopy;
	}

	public void EndSession() {
		if (CurrentSession != null)
			CurrentSession.End();
		CurrentSession = null;
	}

	public boolean Equals(Statistics other) {
		boolean retVal = false;
		
		// Both CurrentSessions must be null or equal, and sessions must match pairwise in list
		// order; ID and Version are not compared.
		if (other != null 
				&& (CurrentSession == null && other.CurrentSession == null
					|| (CurrentSession != null && other.CurrentSession != null
						&& CurrentSession.Equals(other.CurrentSession)))
				&& Sessions != null && other.Sessions != null
				&& Sessions.size() == other.Sessions.size()) {
			
			retVal = true;

			for (int i = 0; i < Sessions.size(); i++) {

				Session session = Sessions.get(i);
				Session otherSession = other.Sessions.get(i);

				if (!session.Equals(otherSession)) {
					retVal = false;
					break;
				}
			}
		}

		return retVal;
	}

	public Session GetSessionById(UUID sessionId) {
		Session s = null;

		for (Session session : Sessions) {
			// sessionId must not be null; the first match is returned, or null if none.
			if (sessionId.equals(session.Id)) {
				s = session;
				break;
			}
		}

		return s;
	}

	UUID ID() {
		return m_ID;
	}

	public void StartSession(InstallationSettings settings, Version version) {
		TimeSpan now = Timing.Uptime();

		UUID id = UUID.randomUUID();

		CurrentSession = new Session(id, settings, version);
		CurrentSession.StartTime = now;
		CurrentSession.Runtime = TimeSpan.Zero;

		Sessions.add(CurrentSession);
	}

	public void SubtractSnapshotCopy(Statistics snapshotCopy) {
		// The IDs are compared by reference, so only a snapshot made from this object matches; an
		// equal UUID held in a different object does not.
		if (snapshotCopy != null && snapshotCopy.m_ID == m_ID) {
			Session current;
			for (Session session : snapshotCopy.Sessions) {
				current = GetSessionById(session.Id);
				if (current != null) {
					// Sessions other than the snapshot's current one are removed here; the current
					// session stays and has its snapshot subtracted.
					if(session != snapshotCopy.CurrentSession) {
						Sessions.remove(current);
					} else {
						current.SubtractSnapshotCopy(session);
					}
				}
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Statistics) {
			return Equals((Statistics)obj);
		}
		else {
			return false;
		}
	}
}
