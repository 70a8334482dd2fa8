/*
 * Keeps player gym profiles in a shared PostgreSQL database so several servers can use them, with
 * each profile held by one server session at a time through a time-limited lease. acquire locks
 * and claims a profile row and merges queued reward mail into it. commit and heartbeat write
 * changes and extend the lease, and release hands the row back. Every write checks the owner
 * string and a revision number, so a session that lost its lease cannot overwrite newer data. The
 * leases and blocked collections record, per UUID, what this session may still write. When
 * settings.enabled is false, most public methods return at once and callers use local files.
 */
package dev.talnolin.adventure;

import com.google.gson.Gson;

import dev.talnolin.TalnoLin;
import dev.talnolin.config.ConfigManager;
import dev.talnolin.model.PlayerRecord;
import dev.talnolin.model.RewardReceipt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public final class NetworkProgress {
    /**
     * Bound from the network JSON file by Gson; the defaults leave network mode off. The database
     * password is not stored here: passwordEnvironment names the environment variable that holds
     * it.
     */
    public static final class Settings {
        public boolean enabled = false;
        public String jdbcUrl = "jdbc:postgresql://localhost:5432/stellar?sslmode=verify-full";
        public String user = "stellar";
        public String passwordEnvironment = "STELLAR_GYMS_DATABASE_PASSWORD";
        public String namespace = "default";
        public String serverId = "gym-server";
        public int leaseSeconds = 120;
        public int queryTimeoutSeconds = 5;
    }

    /**
     * revision is the fencing number this session expects in the row, and saved is the JSON it
     * last wrote, which lets commit skip profiles that have not changed.
     */
    private record Lease(String owner, long revision, String saved) {
    }

    /**
     * leases holds the profiles this session owns, keyed by UUID string. owner is unique to this
     * process: serverId plus a random UUID, at most 48 + 1 + 36 = 85 characters, which fits
     * VARCHAR(128).
     */
    private final Settings settings; private final String owner; private final Map<String, Lease> leases = new HashMap<>();
    /**
     * A UUID is put in blocked when a database step fails for it. Its entry stays in leases, but
     * commit and heartbeat skip it and allowed denies it until acquire succeeds again or release
     * runs.
     */
    private final Set<String> blocked = new HashSet<>(); private final Gson gson;

    /**
     * A restarted server gets a new owner string, so it cannot take back its old leases until they
     * expire. Any driver or schema failure stops construction rather than falling back to local
     * storage.
     */
    public NetworkProgress(Path file) {
        settings = read(file);
        gson = ConfigManager.GSON;
        owner = settings.serverId + ":" + UUID.randomUUID();
        if (settings.enabled) {
            try {
                Class.forName("org.postgresql.Driver");
                initialize();
            } catch (Exception e) {
                throw new IllegalStateException("Shared gym database is unavailable. Network mode cannot safely start.", e);
            }
        }
    }

    /**
     * Takes settings directly, with no file read or validation and no driver loading, and creates
     * the tables whatever settings.enabled says.
     */
    NetworkProgress(Settings settings, Gson gson) throws SQLException {
        this.settings = settings;
        this.gson = gson;
        this.owner = settings.serverId + ":" + UUID.randomUUID();
        initialize();
    }

    /**
     * A missing file is written with default Settings, which have enabled false.
     */
    private static Settings read(Path path) {
        try {
            if (!Files.exists(path)) ConfigManager.atomicWrite(path, ConfigManager.GSON.toJson(new Settings()));
            Settings s = ConfigManager.GSON.fromJson(Files.readString(path), Settings.class);
            if (s == null) throw new IllegalArgumentException("Empty network config");
            // Limits namespace and serverId to 1–48 safe characters, which matches the VARCHAR(48)
            // realm column. Lease length must be 30–600 seconds and timeouts 1–15 seconds.
            if (!s.namespace.matches("[a-zA-Z0-9_-]{1,48}") || !s.serverId.matches("[a-zA-Z0-9_-]{1,48}")
                    || s.leaseSeconds<30 || s.leaseSeconds>600 || s.queryTimeoutSeconds<1 || s.queryTimeoutSeconds>15)
                throw new IllegalArgumentException("Invalid network settings");
            if (s.enabled && !s.jdbcUrl.startsWith("jdbc:postgresql:")) throw new IllegalArgumentException("Production network mode requires PostgreSQL");
            return s;
        } catch (Exception e) { throw new IllegalStateException("Could not read adventure/network.json", e); }
    }

    public boolean enabled() { return settings.enabled; }
    /**
     * When network mode is off, every player is allowed. When it is on, a player is allowed only
     * if this session holds a lease that is not blocked.
     */
    public boolean allowed(String uuid) { return !settings.enabled || (leases.containsKey(uuid) && !blocked.contains(uuid)); }
    public String status() { return settings.enabled ? "PostgreSQL / " + settings.namespace + " / owned profiles " + leases.size() + " / blocked " + blocked.size() : "Local file storage (network sharing disabled)"; }

    /**
     * Auto-commit is off, so each method must call commit itself. The PostgreSQL driver reads
     * connectTimeout and socketTimeout in seconds.
     */
    private Connection connection() throws SQLException {
        Properties p=new Properties(); p.setProperty("user",settings.user);
        p.setProperty("password", System.getenv().getOrDefault(settings.passwordEnvironment,""));
        p.setProperty("connectTimeout", Integer.toString(settings.queryTimeoutSeconds));
        p.setProperty("socketTimeout", Integer.toString(settings.queryTimeoutSeconds));
        Connection c=DriverManager.getConnection(settings.jdbcUrl,p); c.setAutoCommit(false); return c;
    }
    private PreparedStatement statement(Connection c,String sql) throws SQLException { PreparedStatement s=c.prepareStatement(sql); s.setQueryTimeout(settings.queryTimeoutSeconds); return s; }
    /**
     * Leases are compared against the database clock, not the local one, so servers whose clocks
     * differ still agree on expiry.
     */
    private long now(Connection c) throws SQLException {
        try (PreparedStatement s=statement(c,"SELECT CURRENT_TIMESTAMP"); ResultSet r=s.executeQuery()) { r.next(); return r.getTimestamp(1).getTime(); }
    }

    private void initialize() throws SQLException {
        try (Connection c=connection(); Statement s=c.createStatement()) {
            s.setQueryTimeout(settings.queryTimeoutSeconds);
            s.execute("CREATE TABLE IF NOT EXISTS sg_gym_profiles (realm VARCHAR(48) NOT NULL, uuid VARCHAR(36) NOT NULL, payload TEXT NOT NULL, owner VARCHAR(128) NOT NULL, lease_until BIGINT NOT NULL, revision BIGINT NOT NULL, PRIMARY KEY(realm,uuid))");
            s.execute("CREATE TABLE IF NOT EXISTS sg_gym_mail (realm VARCHAR(48) NOT NULL, uuid VARCHAR(36) NOT NULL, receipt VARCHAR(128) NOT NULL, payload TEXT NOT NULL, delivered BOOLEAN NOT NULL DEFAULT FALSE, PRIMARY KEY(realm,uuid,receipt))");
            // Adds delivered to an existing sg_gym_mail table that lacks it. Otherwise IF NOT
            // EXISTS makes this a no-op.
            s.execute("ALTER TABLE sg_gym_mail ADD COLUMN IF NOT EXISTS delivered BOOLEAN NOT NULL DEFAULT FALSE");
            s.execute("CREATE TABLE IF NOT EXISTS sg_gym_seasons (realm VARCHAR(48) NOT NULL, season VARCHAR(48) NOT NULL, payload TEXT NOT NULL, PRIMARY KEY(realm,season))");
            c.commit();
        }
    }

    /**
     * Runs as one transaction. FOR UPDATE locks an existing row so concurrent acquires wait for
     * each other. If two servers insert a new row at once, the primary key makes one of them fail,
     * and that UUID is blocked.
     */
    public PlayerRecord acquire(String uuid, PlayerRecord seed) throws SQLException {
        if (!settings.enabled) return seed;
        try (Connection c=connection()) {
            long now=now(c); String json=null; long rev=0;
            try (PreparedStatement s=statement(c,"SELECT payload,owner,lease_until,revision FROM sg_gym_profiles WHERE realm=? AND uuid=? FOR UPDATE")) {
                s.setString(1,settings.namespace); s.setString(2,uuid);
                // A lease is refused only if it is unexpired and held by another owner. An expired
                // lease, or this session's own, is taken over.
                try (ResultSet r=s.executeQuery()) { if (r.next()) { if (r.getLong(3)>now && !r.getString(2).equals(owner)) throw new SQLException("Profile is owned by another server session"); json=r.getString(1); rev=r.getLong(4); } }
            }
            if (json==null) { json=gson.toJson(seed); try (PreparedStatement s=statement(c,"INSERT INTO sg_gym_profiles(realm,uuid,payload,owner,lease_until,revision) VALUES(?,?,?,?,?,?)")) {
                    // With leaseSeconds 120, lease_until is now + 120000 ms, worked out as a long.
                    // New rows start at revision 0.
                    s.setString(1,settings.namespace); s.setString(2,uuid); s.setString(3,json); s.setString(4,owner); s.setLong(5,now+settings.leaseSeconds*1000L); s.setLong(6,0); s.executeUpdate(); } }
            else { try (PreparedStatement s=statement(c,"UPDATE sg_gym_profiles SET owner=?,lease_until=? WHERE realm=? AND uuid=?")) {
                    s.setString(1,owner); s.setLong(2,now+settings.leaseSeconds*1000L); s.setString(3,settings.namespace); s.setString(4,uuid); s.executeUpdate(); } }
            // Rejects a payload whose uuid field does not match the key, and rolls back by not
            // committing.
            PlayerRecord loaded=gson.fromJson(json,PlayerRecord.class); if (loaded==null || !uuid.equals(loaded.uuid)) throw new SQLException("Invalid shared profile");
            // Mail is merged and saved in the same transaction, so receipts are marked delivered
            // only if the merged profile is stored too.
            drainMail(c,loaded); String merged=gson.toJson(loaded);
            try (PreparedStatement s=statement(c,"UPDATE sg_gym_profiles SET payload=? WHERE realm=? AND uuid=?")) {
                s.setString(1,merged); s.setString(2,settings.namespace); s.setString(3,uuid); s.executeUpdate(); }
            // The local lease keeps the revision that was read. acquire does not bump it, so the
            // next fenced write matches.
            c.commit(); leases.put(uuid,new Lease(owner,rev,merged)); blocked.remove(uuid); return loaded;
        } catch (SQLException e) { blocked.add(uuid); throw e; }
    }

    /**
     * Writes only profiles that are leased, not blocked, present in records and changed since the
     * last save. The first failure blocks that UUID and throws, which ends the loop, so later
     * profiles wait for the next call.
     */
    public void commit(Map<String,PlayerRecord> records){
        if(!settings.enabled)return;
        for(String uuid:List.copyOf(leases.keySet())){
            if(blocked.contains(uuid)) continue;
            PlayerRecord p=records.get(uuid); if(p==null) continue; Lease l=leases.get(uuid);
            String json=gson.toJson(p); if(json.equals(l.saved)) continue;
            // The update matches only if this owner still holds an unexpired lease at the expected
            // revision. For example, a lease at revision 4 writes revision 5 and then expects 5.
            // If another session has written since, no row matches.
            try(Connection c=connection()){long now=now(c); try(PreparedStatement s=statement(c,"UPDATE sg_gym_profiles SET payload=?,revision=revision+1 WHERE realm=? AND uuid=? AND owner=? AND revision=? AND lease_until>?")){s.setString(1,json);s.setString(2,settings.namespace);s.setString(3,uuid);s.setString(4,owner);s.setLong(5,l.revision);s.setLong(6,now);if(s.executeUpdate()!=1)throw new SQLException("Profile lease or fencing revision was lost");} c.commit(); leases.put(uuid,new Lease(owner,l.revision+1,json));}
            catch(SQLException e){blocked.add(uuid);throw new IllegalStateException("Shared profile commit failed; rewards were not released",e);}        }
    }

    /**
     * Extends each unblocked lease by leaseSeconds from database time. Where a record is given, it
     * also drains new mail into that record object and saves it with a revision bump. Failures
     * only block the UUID; nothing is thrown.
     */
    public void heartbeat(Map<String,PlayerRecord> records){
        if(!settings.enabled)return;
        for(String uuid:List.copyOf(leases.keySet())){if(blocked.contains(uuid))continue;try(Connection c=connection()){long now=now(c);Lease l=leases.get(uuid);try(PreparedStatement s=statement(c,"UPDATE sg_gym_profiles SET lease_until=? WHERE realm=? AND uuid=? AND owner=? AND revision=? AND lease_until>?")){s.setLong(1,now+settings.leaseSeconds*1000L);s.setString(2,settings.namespace);s.setString(3,uuid);s.setString(4,owner);s.setLong(5,l.revision);s.setLong(6,now);if(s.executeUpdate()!=1)throw new SQLException("Lease lost");}PlayerRecord p=records.get(uuid);if(p!=null){drainMail(c,p);String json=gson.toJson(p);try(PreparedStatement s=statement(c,"UPDATE sg_gym_profiles SET payload=?,revision=revision+1 WHERE realm=? AND uuid=? AND owner=? AND revision=?")){s.setString(1,json);s.setString(2,settings.namespace);s.setString(3,uuid);s.setString(4,owner);s.setLong(5,l.revision);if(s.executeUpdate()!=1)throw new SQLException("Fence lost");}leases.put(uuid,new Lease(owner,l.revision+1,json));}c.commit();}catch(SQLException e){blocked.add(uuid);}}
    }

    public void release(String uuid,PlayerRecord record){
        if(!settings.enabled||!leases.containsKey(uuid))return;
        // Pending changes are committed first. Clearing the owner and setting lease_until to 0
        // lets another server acquire at once. The local lease is dropped even if either step
        // fails; the failure is logged, as the last changes may not have reached the database.
        try{if(!blocked.contains(uuid))commit(Map.of(uuid,record));try(Connection c=connection();PreparedStatement s=statement(c,"UPDATE sg_gym_profiles SET owner='',lease_until=0 WHERE realm=? AND uuid=? AND owner=?")){s.setString(1,settings.namespace);s.setString(2,uuid);s.setString(3,owner);s.executeUpdate();c.commit();}}catch(Exception e){TalnoLin.LOGGER.error("Shared gym profile {} was not cleanly released; its last changes may not be committed",uuid,e);}finally{leases.remove(uuid);blocked.remove(uuid);}    }

    /**
     * Releases only the leased profiles that have an entry in records. Others stay in leases.
     */
    public void close(Map<String,PlayerRecord> records){for(String uuid:List.copyOf(leases.keySet())){if(records.containsKey(uuid))release(uuid,records.get(uuid));}}
    /**
     * Unlike allowed, this returns false when network mode is off, because leases is then empty.
     */
    public boolean owns(String uuid){return leases.containsKey(uuid)&&!blocked.contains(uuid);}

    /**
     * The primary key on realm, uuid and receipt makes queuing idempotent. A receipt already
     * delivered with the same id is also ignored, since its row remains.
     */
    public void mail(String uuid,RewardReceipt receipt){
        if(!settings.enabled)throw new IllegalStateException("Network disabled");
        // SQL state 23505 (unique violation) means the receipt is already queued
        try(Connection c=connection();PreparedStatement s=statement(c,"INSERT INTO sg_gym_mail(realm,uuid,receipt,payload) VALUES(?,?,?,?)")){s.setString(1,settings.namespace);s.setString(2,uuid);s.setString(3,receipt.id);s.setString(4,gson.toJson(receipt));s.executeUpdate();c.commit();}catch(SQLException e){if(!"23505".equals(e.getSQLState()))throw new IllegalStateException("Could not queue cross-server reward",e);}    }

    /**
     * Uses the caller's transaction and does not commit. It changes player.pendingRewards in place
     * and adds a receipt only if no pending reward has the same id. Every selected row is marked
     * delivered, including receipts that were already pending.
     */
    private void drainMail(Connection c,PlayerRecord player) throws SQLException {
        List<String> received=new ArrayList<>();
        try(PreparedStatement s=statement(c,"SELECT receipt,payload FROM sg_gym_mail WHERE realm=? AND uuid=? AND delivered=FALSE FOR UPDATE")){s.setString(1,settings.namespace);s.setString(2,player.uuid);try(ResultSet r=s.executeQuery()){while(r.next()){RewardReceipt receipt=gson.fromJson(r.getString(2),RewardReceipt.class);received.add(r.getString(1));if(player.pendingRewards.stream().noneMatch(v->v.id.equals(receipt.id))) player.pendingRewards.add(receipt);}}}
        // The batch runs only when something was read, so an empty mailbox sends no update.
        try(PreparedStatement s=statement(c,"UPDATE sg_gym_mail SET delivered=TRUE WHERE realm=? AND uuid=? AND receipt=?")){s.setString(1,settings.namespace);s.setString(2,player.uuid);for(String receipt:received){s.setString(3,receipt);s.addBatch();}if(!received.isEmpty())s.executeBatch();}
    }

    /**
     * Reads every profile in the namespace, including ones leased by other servers. It skips
     * profiles with no adventure data or no entry for the season, then orders the rest with
     * AdventureService.rank.
     */
    public List<AdventureData.Standing> standings(String season){
        List<AdventureData.Standing>list=new ArrayList<>();
        try(Connection c=connection();PreparedStatement s=statement(c,"SELECT payload FROM sg_gym_profiles WHERE realm=?")){s.setString(1,settings.namespace);try(ResultSet r=s.executeQuery()){while(r.next()){PlayerRecord p=gson.fromJson(r.getString(1),PlayerRecord.class);if(p.adventure==null)continue;var score=p.adventure.seasons.get(season);if(score==null)continue;var row=new AdventureData.Standing();row.uuid=p.uuid;row.name=p.lastName;row.points=score.points;row.wins=score.wins;row.losses=score.losses;list.add(row);}}c.commit();return AdventureService.rank(list);}catch(SQLException e){throw new IllegalStateException("Network standings unavailable",e);}    }

    /**
     * First writer wins. An existing archive is returned and proposed is ignored. Otherwise
     * proposed is inserted and returned, so all servers end up with the same frozen standings.
     */
    public AdventureData.Archive freezeSeason(String season,AdventureData.Archive proposed){
        // On a unique violation (23505) another server froze the season first; return its archive
        try(Connection c=connection()){try(PreparedStatement s=statement(c,"SELECT payload FROM sg_gym_seasons WHERE realm=? AND season=?")){s.setString(1,settings.namespace);s.setString(2,season);try(ResultSet r=s.executeQuery()){if(r.next())return gson.fromJson(r.getString(1),AdventureData.Archive.class);}}try(PreparedStatement s=statement(c,"INSERT INTO sg_gym_seasons(realm,season,payload) VALUES(?,?,?)")){s.setString(1,settings.namespace);s.setString(2,season);s.setString(3,gson.toJson(proposed));s.executeUpdate();}c.commit();return proposed;}catch(SQLException e){if("23505".equals(e.getSQLState()))try(Connection c=connection();PreparedStatement s=statement(c,"SELECT payload FROM sg_gym_seasons WHERE realm=? AND season=?")){s.setString(1,settings.namespace);s.setString(2,season);try(ResultSet r=s.executeQuery()){if(r.next())return gson.fromJson(r.getString(1),AdventureData.Archive.class);}}catch(SQLException nested){e.addSuppressed(nested);}throw new IllegalStateException("Could not freeze season standings",e);}    }
}
