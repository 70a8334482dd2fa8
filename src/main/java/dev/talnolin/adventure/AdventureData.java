/*
 * Plain mutable containers for adventure-wide state: analytics counters per key, archived season
 * standings, traveling-event schedule state, placed display cases, reward deliveries and a set of
 * recovery decisions. The file holds no logic, and every map and set keeps insertion order.
 */
package dev.talnolin.adventure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Archive stores a Season definition object beside its ranked standings. EventState starts with
 * slot -1 and status WAITING, and Delivery starts PENDING, with at as a long.
 */
public final class AdventureData{public int schemaVersion=1;public Map<String,Analytics>analytics=new LinkedHashMap<>();public Map<String,Archive>archives=new LinkedHashMap<>();public Map<String,EventState>events=new LinkedHashMap<>();public List<DisplayCase>displays=new ArrayList<>();public List<Delivery>deliveries=new ArrayList<>();public Set<String>recoveryDecisions=new LinkedHashSet<>();public static final class Analytics{public long battles,wins,losses,totalTurns,totalMillis;public Map<String,Long>species=new LinkedHashMap<>();public Map<String,Long>badgeBands=new LinkedHashMap<>();}public static final class Archive{public long closedAt;public AdventureConfig.Season definition;public List<Standing>standings=new ArrayList<>();}public static final class Standing{public String uuid="",name="";public long points,wins,losses;public int rank;}public static final class EventState{public long slot=-1,start,end;public String placement="",status="WAITING",location="";}public static final class DisplayCase{public String id="",owner="",dimension="",gym="",entity="",season="";public int x,y,z;}public static final class Delivery{public String receipt="",uuid="",gym="",reason="",status="PENDING",reward="";public long at;}}
