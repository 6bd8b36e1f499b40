/*
 * Holds one session's collected data: features and flows keyed by id, lists of exceptions and
 * feature values, internal failure tallies and installation settings. Sending works in two steps
 * on the live session. First, CreateSnapshotCopy captures what is to be sent. Later,
 * SubtractSnapshotCopy removes or marks as synced exactly what that snapshot held, keeping
 * anything recorded in between. Copy instead makes an independent copy of the data, without
 * HasSendData or the internal tallies. The collection fields are final, so the subtract step edits
 * the existing collections in place.
 */
package mitavo.analytics.monitor;

import java.io.Serializable;
import java.util.UUID;

class Session implements Serializable
{
    /**
     * Fixed version id of the serialized form; changing it makes sessions serialized under the old
     * value fail to deserialize.
     */
    private static final long serialVersionUID = -88092560732926123L;

    public Session(UUID id, InstallationSettings hardwareInfo, Version version)
    {
        ApplicationVersion = version;
        InstallationSettings = hardwareInfo;
        Id = id;
        Features = new java.util.HashMap<String, Feature>();
        Flows = new java.util.HashMap<String,Flow>();
        Exceptions = new java.util.ArrayList<ExceptionEntry>();
        FeatureValues = new java.util.ArrayList<FeatureValue>();
        InternalAnalytics = new SelfAnalytics();
        // Both times start at zero and every collection starts empty, so a new session holds no
        // recorded data.
        StartTime = TimeSpan.Zero;
        Runtime = TimeSpan.Zero;
    }

    public Session Copy()
    {
        Session session = new Session(this.Id, this.InstallationSettings.Copy(), this.ApplicationVersion);
    
        session.StartCount = this.StartCount;
        session.StartTime = this.StartTime;
        session.Runtime = this.Runtime;
        
        session.Stopped = this.Stopped;
    
        // Features
        for (String id : this.Features.keySet() )
        {
            session.Features.put(id, this.Features.get(id).Copy());
        }
    
        // Flows
        for (String id : this.Flows.keySet())
        {
            session.Flows.put(id, this.Flows.get(id).Copy());
        }
    
        // Exceptions
        for (ExceptionEntry exception : this.Exceptions)
        {
            session.Exceptions.add(exception.Copy());
        }
    
        // FeatureValues
        for (FeatureValue featureValue : this.FeatureValues)
        {
            session.FeatureValues.add(featureValue.Copy());
        }
    
        return session;
    }


    public Session CreateSnapshotCopy()
    {
        Session session = new Session(this.Id, this.InstallationSettings.Copy(), this.ApplicationVersion);
    
        session.StartCount = this.StartCount;
        session.StartTime = this.StartTime;
        session.Runtime = this.Runtime;
        session.HasSendData =this.HasSendData;
        
        session.Stopped = this.Stopped;
    
        // Features
        for (String id : this.Features.keySet())
        {
            session.Features.put(id, this.Features.get(id).Copy());
        }
    
        // Flows
        for (String id : this.Flows.keySet())
        {
            session.Flows.put(id, this.Flows.get(id).Copy());
        }
    
        // Exceptions
        for (ExceptionEntry exception : this.Exceptions)
        {
            // Exception entries and feature values are added as the same instances, not copies, so
            // SubtractSnapshotCopy can find and remove each one from the live lists. Entries added
            // to the live session after this point are not in the snapshot and survive the
            // subtract.
            session.Exceptions.add(exception);
        }
    
        // FeatureValues
        for (FeatureValue featureValue : this.FeatureValues)
        {
            session.FeatureValues.add(featureValue);
        }
    
        // The tallies are copied, so counts recorded after the snapshot do not enter it, and
        // SubtractCopy later removes only the keys present at this point.
        session.InternalAnalytics = this.InternalAnalytics.Copy();
    
        return session;
    }
    
    void End()
    {
        // The session keeps its own copy of the settings, so changes made through any other
        // reference to the previous object no longer reach it.
        InstallationSettings = InstallationSettings.Copy();
        Stopped = true; //Stop the session to prevent new logging
    }
    
    public boolean Equals(Session session)
    {
        boolean result = false;
    
        // InternalAnalytics and HasSendData are not compared. Exceptions and feature values must
        // match in the same order, while features and flows are matched by id.
        if (session != null && Id.equals(session.Id)
            && StartCount == session.StartCount
            && StartTime.equals(session.StartTime)
            && Runtime.equals(session.Runtime)
            && Stopped == session.Stopped
            && InstallationSettings.Equals(session.InstallationSettings) 
            && Features.size() == session.Features.size()
            && FeatureValues.size() == session.FeatureValues.size() 
            && Exceptions.size() == session.Exceptions.size()
            && ApplicationVersion.Equals(session.ApplicationVersion))
        {
            // Features
            boolean ok = true;
            for (String id : Features.keySet())
            {
                // The assignment inside the condition records the result, so a missing id or an
                // unequal feature stops the loop with ok false.
                if (!(ok = session.Features.containsKey(id) 
                    && Features.get(id).Equals(session.Features.get(id))))
                {
                    break;
                }
            }
            if (ok)
            {
                // Flows
                for (String id : Flows.keySet())
                {
                    if (!(ok = session.Flows.containsKey(id) 
                        && Flows.get(id).Equals(session.Flows.get(id))))
                    {
                        break;
                    }
                }
            }
            if (ok)
            {
                // Exceptions
                for (int i = 0; i < Exceptions.size(); i++)
                {
                    if (!(ok = Exceptions.get(i).Equals(session.Exceptions.get(i))))
                    {
                        break;
                    }
                }
            }
            if (ok)
            {
                // FeatureValues
                for (int i = 0; i < FeatureValues.size(); i++)
                {
                    if (!(ok = FeatureValues.get(i).Equals(session.FeatureValues.get(i))))
                    {
                        break;
                    }
                }
            }
            if (ok)
            {
                result = true;
            }
        }
    
        return result;
    }

    public void SubtractSnapshotCopy(Session sessionSnapshotCopy)
    {
        // !!! NO NEW COLLECTIONS !!!
    
        HasSendData = true;
    
        // Removes the items the snapshot shares with this session; an item no longer present is
        // simply not found by List.remove, which then changes nothing.
        for(ExceptionEntry exception : sessionSnapshotCopy.Exceptions)
        {
            Exceptions.remove(exception);
        }
        
        for(FeatureValue featureValue : sessionSnapshotCopy.FeatureValues)
        {
            FeatureValues.remove(featureValue);
        }

        for (String featureId : sessionSnapshotCopy.Features.keySet()) 
        {
            Feature feature = Features.get(featureId); // Not new object
            if (feature != null)
            {
                Feature snapshotFeature = sessionSnapshotCopy.Features.get(featureId);
                // Marks every hit counted up to the snapshot as synced; a snapshot feature missing
                // from the live map is skipped.
                feature.SyncedHits = snapshotFeature.SessionHit;
            }
        }
        
        for (String flowId : sessionSnapshotCopy.Flows.keySet())
        {
            Flow flow = Flows.get(flowId); // Not new Key
            if (flow != null) {
                Flow flowSnapShot = sessionSnapshotCopy.Flows.get(flowId);
                flow.SubtractCopy(flowSnapShot);
            }            
        }
        
        InternalAnalytics.SubtractCopy(sessionSnapshotCopy.InternalAnalytics);
    
        InstallationSettings.SubtractCopy(sessionSnapshotCopy.InstallationSettings);
    }
    
    int StartCount;
    final java.util.Map<String,Feature> Features;
    final java.util.List<ExceptionEntry> Exceptions;
    final java.util.List<FeatureValue> FeatureValues;
    final java.util.Map<String, Flow> Flows;
    final UUID Id;
    InstallationSettings InstallationSettings;
    boolean Stopped;
    TimeSpan StartTime;
    TimeSpan Runtime;
    SelfAnalytics InternalAnalytics;
    
    Version ApplicationVersion;
    boolean HasSendData;
}
