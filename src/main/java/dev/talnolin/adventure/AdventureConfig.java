/*
 * Holds the adventure-mode settings as plain public-field objects keyed by string ID, and checks
 * them in one pass. validate goes through regions, then gyms, gauntlets, seasons and events. It
 * stops at the first bad value with an IllegalArgumentException from require, and returns the same
 * instance when everything passes. Along the way it replaces each top-level map and each
 * gauntlet's node map with a LinkedHashMap copy, puts an empty Trial in place of a null one, and
 * swaps every reward for its normalized form. Callers should therefore read the config only after
 * validate has run.
 */
package dev.talnolin.adventure;

import dev.talnolin.config.GymConfig;
import dev.talnolin.config.RewardBundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AdventureConfig {
    /**
     * validate accepts only schemaVersion 1; enabled is not examined by validate.
     */
    public int schemaVersion = 1; public boolean enabled = false;
    /**
     * All five maps keep insertion order, and validate keeps that order when it copies them. Keys
     * must pass id, and counts are capped at 128 regions, 4096 gyms, 128 gauntlets, 64 seasons and
     * 128 events.
     */
    public Map<String, Region> regions = new LinkedHashMap<>();
    public Map<String, Gym> gyms = new LinkedHashMap<>();
    public Map<String, Gauntlet> gauntlets = new LinkedHashMap<>();
    public Map<String, Season> seasons = new LinkedHashMap<>();
    public Map<String, TravelingEvent> events = new LinkedHashMap<>();
    /**
     * Route endpoints are only checked to be well-formed IDs; validate does not require them to
     * name gyms or regions, and it allows at most 512 routes per region.
     */
    public static final class Region { public String name="Region"; public String description=""; public List<Route> routes=new ArrayList<>(); }
    public static final class Route { public String from=""; public String to=""; public boolean directed=false; }
    /**
     * A blank region is allowed; otherwise it must be a key of regions. Map coordinates must be
     * finite and within ±100000, discoveryRadius must be 4-512, and visibility must be VISIBLE,
     * HINT or HIDDEN.
     */
    public static final class Gym { public String region=""; public String visibility="VISIBLE"; public String hint="Explore to discover this gym."; public double mapX; public double mapY; public int discoveryRadius=48; public List<String> requires=new ArrayList<>(); public List<Tier> rematches=new ArrayList<>(); public Trial trial=new Trial(); public List<Medal> mastery=new ArrayList<>(); }
    /**
     * Each tier id must be unique within its gym. cooldownSeconds is capped at 2592000 (30 ×
     * 86400, so 30 days), and the default team holds one spec string.
     */
    public static final class Tier { public String id="rematch"; public String name="Champion Rematch"; public String dialogue="Welcome back, Champion!"; public List<String> team=new ArrayList<>(List.of("pikachu lvl:75")); public int maximumLevel=100; public int requiredBadges=8; public int requiredChampionCompletions=1; public int cooldownSeconds=86400; public boolean rewardOnce=true; public RewardBundle reward=new RewardBundle(); }
    public static final class Trial { public boolean enabled=false; public boolean resetOnMistake=true; public int validMinutes=60; public List<Step> steps=new ArrayList<>(); }
    /**
     * Which fields matter depends on kind. QUIZ needs answer to be one of answers, KEY checks item
     * and a count of 1-64, and TRAINER checks gym and team. dimension and the x, y, z position are
     * checked for every kind.
     */
    public static final class Step { public String id="switch"; public String kind="SWITCH"; public String prompt="Activate the switch."; public String dimension="minecraft:overworld"; public String answer=""; public String item="minecraft:tripwire_hook"; public String gym="boulder"; public boolean relative=false; public boolean consumeKey=true; public int x,y,z; public int count=1; public int maximumLevel=100; public List<String> answers=new ArrayList<>(); public List<String> team=new ArrayList<>(List.of("geodude lvl:12")); }
    /**
     * turnLimit must be 1-1000 whatever the kind, and a non-blank type must be a registry ID.
     */
    public static final class Medal { public String id="flawless"; public String name="Flawless"; public String kind="FLAWLESS"; public String type=""; public int turnLimit=15; public RewardBundle reward=new RewardBundle(); }
    /**
     * nodes form a branching path from start. validate requires 1-64 nodes, a start that exists,
     * no cycles, and every node reachable from start.
     */
    public static final class Gauntlet { public String name="Trainer Gauntlet"; public String description="Choose your path."; public String start="entry"; public boolean enabled=false; public boolean lockParty=true; public boolean allowExternalHealing=false; public boolean resetOnLoss=true; public boolean rewardOnce=true; public int minutes=60; public int cooldownSeconds=86400; public Map<String, Node> nodes=new LinkedHashMap<>(); public RewardBundle reward=new RewardBundle(); }
    public static final class Node { public String name="Trainer"; public String gym="boulder"; public List<String> team=new ArrayList<>(List.of("geodude lvl:12")); public List<String> next=new ArrayList<>(); public boolean healBefore=false; public boolean checkpoint=false; public int maximumLevel=100; public RewardBundle reward=new RewardBundle(); }
    /**
     * startsAt must be above zero and endsAt strictly later; the error message treats both as
     * epoch milliseconds.
     */
    public static final class Season { public String name="Stellar League"; public String trophyItem="minecraft:gold_ingot"; public int trophyMaximumRank=3; public boolean enabled=false; public long startsAt; public long endsAt; public int pointsPerWin=10; public int minimumSeconds=10; public int maximumScoringWinsPerGymPerDay=1; public List<SeasonPrize> prizes=new ArrayList<>(); }
    public static final class SeasonPrize { public int minimumScore=100; public int maximumRank=0; public RewardBundle reward=new RewardBundle(); }
    /**
     * Each entry in locations must be an x, y, z triple with the same bounds as trial steps.
     * repeatHours may be 0.
     */
    public static final class TravelingEvent { public String name="Traveling Gym"; public String clue="A mysterious leader has arrived."; public String gym="boulder"; public String structure="traveling_hall"; public String dimension="minecraft:overworld"; public boolean enabled=false; public boolean exclusiveGym=true; public boolean announce=true; public boolean removeStructureOnEnd=false; public long startsAt; public int durationMinutes=60; public int repeatHours=168; public List<int[]> locations=new ArrayList<>(); }

    /**
     * Order matters: regions are validated first because a gym's region is looked up in the
     * regions map. Each map is replaced by its copy before its entries are walked, so the checks
     * and any later readers see the copied maps.
     */
    public AdventureConfig validate(){
        require(schemaVersion==1,"Unsupported adventure schema");
        regions=map(regions,128); gyms=map(gyms,4096); gauntlets=map(gauntlets,128); seasons=map(seasons,64); events=map(events,128);
        // The null check sits inside the same require as the size check and short-circuits. A null
        // routes list therefore fails with the message instead of reaching forEach.
        regions.forEach((id,r)->{text(r.name,96); text(r.description,512); require(r.routes!=null&&r.routes.size()<=512,"Too many routes"); r.routes.forEach(e->{id(e.from); id(e.to);});});
        // Positions are widened to long before Math.abs because Math.abs(Integer.MIN_VALUE) stays
        // negative and would pass the 30000000 bound. A null trial is replaced before its steps
        // are read. For a quiz, answers ["red","blue"] with answer "blue" passes, while "green" or
        // a blank answer fails.
        gyms.forEach((id,g)->{ if(!g.region.isBlank()) require(regions.containsKey(g.region),"Unknown region "+g.region); require(Double.isFinite(g.mapX)&&Double.isFinite(g.mapY)&&Math.abs(g.mapX)<=100000&&Math.abs(g.mapY)<=100000,"Invalid map position"); require(g.discoveryRadius>=4&&g.discoveryRadius<=512,"Discovery radius must be 4-512"); require(Set.of("VISIBLE","HINT","HIDDEN").contains(g.visibility),"Unknown visibility"); text(g.hint,256); require(g.rematches!=null&&g.rematches.size()<=16,"Too many rematches"); Set<String> tiers=new HashSet<>(); for(Tier t:g.rematches){ id(t.id); require(tiers.add(t.id),"Duplicate tier"); text(t.name,96); text(t.dialogue,512); specs(t.team); require(t.maximumLevel>=1&&t.maximumLevel<=1000,"Invalid tier level cap"); require(t.requiredBadges>=0&&t.requiredBadges<=4096,"Invalid tier badge requirement"); require(t.requiredChampionCompletions>=0&&t.requiredChampionCompletions<=100000,"Invalid champion requirement"); require(t.cooldownSeconds>=0&&t.cooldownSeconds<=2592000,"Invalid tier cooldown"); t.reward=reward(t.reward);} if(g.trial==null) g.trial=new Trial(); Trial trial=g.trial; require(trial.steps!=null&&trial.steps.size()<=64,"Too many trial steps"); require(trial.validMinutes>=1&&trial.validMinutes<=10080,"Invalid trial duration"); Set<String> stepIds=new HashSet<>(); for(Step s:trial.steps){ id(s.id); require(stepIds.add(s.id),"Duplicate trial step"); require(s.maximumLevel>=1&&s.maximumLevel<=1000,"Invalid trial level cap"); text(s.prompt,512); require(Set.of("SWITCH","QUIZ","KEY","TRAINER").contains(s.kind),"Unknown trial kind"); require(s.answers!=null&&s.answers.size()<=8,"Too many quiz answers"); s.answers.forEach(v->text(v,128)); if(s.kind.equals("QUIZ")) require(!s.answer.isBlank()&&s.answers.contains(s.answer),"Quiz answer must be one of its choices"); if(s.kind.equals("KEY")){registry(s.item); require(s.count>=1&&s.count<=64,"Invalid key count");} if(s.kind.equals("TRAINER")){id(s.gym); specs(s.team);} registry(s.dimension); require(Math.abs((long)s.x)<=30000000&&Math.abs((long)s.z)<=30000000&&s.y>=-2048&&s.y<=2048,"Invalid trial position");} require(g.mastery!=null&&g.mastery.size()<=32,"Too many mastery medals"); Set<String> medals=new HashSet<>(); for(Medal m:g.mastery){ id(m.id); require(medals.add(m.id),"Duplicate medal"); text(m.name,96); require(Set.of("FLAWLESS","MONOTYPE","TURN_LIMIT","REMATCH").contains(m.kind),"Unknown mastery objective"); require(m.turnLimit>=1&&m.turnLimit<=1000,"Invalid turn limit"); if(!m.type.isBlank()) registry(m.type); m.reward=reward(m.reward);}});
        // Node keys go through map before branch targets are looked up. walk then runs from start.
        // Example: entry→[a,b], a→[c], b→[c] passes with 4 visited nodes, since c is reached twice
        // but explored once. If c→[a] is added, the walk meets a while a is still on the active
        // path and reports a cycle. A node nothing leads to leaves visited short and fails.
        gauntlets.forEach((id,g)->{text(g.name,96); text(g.description,512); id(g.start); require(g.nodes!=null&&!g.nodes.isEmpty()&&g.nodes.size()<=64,"Gauntlet requires 1-64 nodes"); require(g.minutes>=1&&g.minutes<=1440,"Invalid gauntlet duration"); require(g.cooldownSeconds>=0&&g.cooldownSeconds<=2592000,"Invalid gauntlet cooldown"); g.reward=reward(g.reward); g.nodes=map(g.nodes,64); require(g.nodes.containsKey(g.start),"Missing start node"); g.nodes.forEach((node,n)->{id(n.gym); text(n.name,96); require(n.maximumLevel>=1&&n.maximumLevel<=1000,"Invalid gauntlet level cap"); specs(n.team); n.reward=reward(n.reward); require(n.next!=null&&n.next.size()<=8,"Too many branches"); for(String next:n.next) require(g.nodes.containsKey(next),"Unknown branch "+next);}); Set<String> visited=new HashSet<>(); walk(g,g.start,new HashSet<>(),visited); require(visited.size()==g.nodes.size(),"Gauntlet contains unreachable nodes"); });
        // Prize thresholds only need to be non-negative; a maximumRank of 0 is accepted, and each
        // prize reward is replaced by its normalized form.
        seasons.forEach((id,s)->{text(s.name,96); registry(s.trophyItem); require(s.trophyMaximumRank>=1&&s.trophyMaximumRank<=100000,"Invalid trophy rank cutoff"); require(s.startsAt>0&&s.endsAt>s.startsAt,"Season needs valid epoch-millisecond dates"); require(s.minimumSeconds>=0&&s.minimumSeconds<=3600,"Invalid season minimum battle time"); require(s.pointsPerWin>=0&&s.pointsPerWin<=10000,"Invalid points"); require(s.maximumScoringWinsPerGymPerDay>=1&&s.maximumScoringWinsPerGymPerDay<=100,"Invalid season daily limit"); require(s.prizes!=null&&s.prizes.size()<=32,"Too many season prizes"); s.prizes.forEach(p->{require(p.minimumScore>=0&&p.maximumRank>=0,"Invalid season prize"); p.reward=reward(p.reward);});});
        // Each location's length is tested first, so a short array fails the check before p[1] or
        // p[2] is indexed.
        events.forEach((id,e)->{text(e.name,96); text(e.clue,512); id(e.gym); id(e.structure); registry(e.dimension); require(e.startsAt>0&&e.durationMinutes>=1&&e.durationMinutes<=10080&&e.repeatHours>=0&&e.repeatHours<=8760,"Invalid event schedule"); require(e.locations!=null&&e.locations.size()<=128,"Too many event locations"); e.locations.forEach(p->require(p.length==3&&Math.abs((long)p[0])<=30000000&&Math.abs((long)p[2])<=30000000&&p[1]>=-2048&&p[1]<=2048,"Invalid event location"));});
        return this;
    }
    /**
     * Depth-first walk: active holds the nodes on the current path, so adding one twice means a
     * cycle. visited holds the nodes whose branches are fully explored, so shared branches are
     * walked once. active.remove on the way out lets another path reach the same node without a
     * false cycle.
     */
    private static void walk(Gauntlet g,String id,Set<String> active,Set<String> visited){ require(active.add(id),"Gauntlet branches must not form cycles"); if(!visited.contains(id)){ for(String next:g.nodes.get(id).next) walk(g,next,active,visited); visited.add(id);} active.remove(id); }
    /**
     * Checks the size cap, each key through id, and that no value is null, then returns a new
     * LinkedHashMap in the same order. Callers assign the result back into their field.
     */
    private static <T> Map<String,T> map(Map<String,T> map,int max){ require(map!=null&&map.size()<=max,"Too many definitions"); map.forEach((k,v)->{id(k); require(v!=null,"Null definition");}); return new LinkedHashMap<>(map);} 
    /**
     * The ID must be non-null, must not clean to "invalid", and must already equal its cleaned
     * form. An ID that cleanId would change is rejected instead of rewritten.
     */
    public static String id(String id){ require(id!=null&&!GymConfig.cleanId(id).equals("invalid")&&GymConfig.cleanId(id).equals(id),"Invalid ID "+id); return id;} 
    /**
     * Requires a namespace:path form of at most 128 characters in lowercase letters, digits,
     * underscore, dot and dash, with slashes allowed in the path. For example, minecraft:overworld
     * passes and Minecraft:Stone fails on the capitals.
     */
    public static void registry(String id){ require(id!=null&&id.length()<=128&&id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"),"Invalid registry ID "+id);} 
    /**
     * All validation errors funnel through here as IllegalArgumentException with the given
     * message.
     */
    public static void require(boolean value,String error){ if(!value) throw new IllegalArgumentException(error); }
    /**
     * Length is counted by String.length, so null always fails and an empty string always passes.
     */
    private static void text(String s,int max){ require(s!=null&&s.length()<=max,"Text exceeds "+max+" characters"); }
    /**
     * A team needs 1-6 spec strings of at most 2048 characters each. The list is checked before
     * forEach, so a null list fails cleanly.
     */
    private static void specs(List<String> list){ require(list!=null&&!list.isEmpty()&&list.size()<=6,"Encounter teams require 1-6 Pokemon specs"); list.forEach(s->text(s,2048)); }
    /**
     * A missing bundle becomes a default one. Callers store the result of normalize instead of the
     * original object.
     */
    private static RewardBundle reward(RewardBundle r){ return (r==null?new RewardBundle():r).normalize();}
}
