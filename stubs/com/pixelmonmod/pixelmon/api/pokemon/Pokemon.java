// Stand-in for Pixelmon's Pokemon (host program, not rebuilt): one Pokémon's species, form, level, experience, nature, stats, health, moves, held item and flags, saved to and read from NBT.
package com.pixelmonmod.pixelmon.api.pokemon;

import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.Stats;
import com.pixelmonmod.pixelmon.api.pokemon.stats.Moveset;
import com.pixelmonmod.pixelmon.api.pokemon.stats.PokemonStats;
import com.pixelmonmod.pixelmon.api.pokemon.type.Type;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;
import com.pixelmonmod.pixelmon.battles.attacks.Attack;
import com.pixelmonmod.pixelmon.battles.attacks.ImmutableAttack;
import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import com.pixelmonmod.pixelmon.init.registry.PixelmonRegistry;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class Pokemon {
    private UUID uuid = UUID.randomUUID();
    private final Species species;
    private final Stats form;
    private int level = 1;
    private int experience;
    private Nature nature = Nature.random();
    private final PokemonStats stats = new PokemonStats();
    private int health;
    private final Moveset moveset = new Moveset();
    private ItemStack heldItem = ItemStack.EMPTY;
    private boolean shiny;
    private boolean untradeable;
    private boolean egg;
    private BattleController battleController;

    /** A level 1 Pokémon of the species' default form at full health, knowing the form's starting moves. */
    Pokemon(Species species) {
        this.species = species;
        this.form = species.getDefaultForm();
        stats.setLevelStats(nature, form, level);
        health = stats.getHP();
        for (String id : form.getMoves()) {
            ImmutableAttack move = ImmutableAttack.get(id);
            if (move != null) moveset.add(new Attack(move));
        }
    }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public Species getSpecies() { return species; }

    public Stats getForm() { return form; }

    public String getFormName() { return form.getName(); }

    public int getPokemonLevel() { return level; }

    /** Sets the level (at least 1) and recomputes the stats for it; health is kept but never above the new maximum. */
    public void setLevelNum(int level) {
        this.level = Math.max(1, level);
        stats.setLevelStats(nature, form, this.level);
        health = Math.min(health, getMaxHealth());
    }

    public int getExperience() { return experience; }

    public void setExperience(int experience) { this.experience = Math.max(0, experience); }

    public Nature getNature() { return nature; }

    public void setNature(Nature nature) {
        this.nature = nature;
        stats.setLevelStats(nature, form, level);
    }

    public PokemonStats getStats() { return stats; }

    public int getMaxHealth() { return stats.getHP(); }

    public int getHealth() { return Math.min(health, getMaxHealth()); }

    public void setHealth(int health) { this.health = Math.max(0, Math.min(getMaxHealth(), health)); }

    public float getHealthPercentage() {
        return getMaxHealth() <= 0 ? 0F : getHealth() * 100F / getMaxHealth();
    }

    /** A percentage above zero never rounds down to a fainted Pokémon. */
    public void setHealthPercentage(float percentage) {
        float clamped = Math.max(0F, Math.min(100F, percentage));
        int value = Math.round(getMaxHealth() * clamped / 100F);
        setHealth(clamped > 0F ? Math.max(1, value) : 0);
    }

    public boolean hasFullHealth() { return getHealth() >= getMaxHealth(); }

    public boolean isFainted() { return getHealth() <= 0; }

    /** Full health and full PP. */
    public void heal() {
        health = getMaxHealth();
        for (Attack attack : moveset) attack.setPP(attack.getMove().getMaxPP());
    }

    public Moveset getMoveset() { return moveset; }

    public ItemStack getHeldItem() { return heldItem; }

    public void setHeldItem(ItemStack stack) { heldItem = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copy(); }

    public boolean isShiny() { return shiny; }

    public void setShiny(boolean shiny) { this.shiny = shiny; }

    public boolean isUntradeable() { return untradeable; }

    public void setUntradeable(boolean untradeable) { this.untradeable = untradeable; }

    public boolean isEgg() { return egg; }

    public boolean isLegendary() { return species.isLegendary(); }

    public boolean isMythical() { return species.isMythical(); }

    /**
     * This stub always answers false, unlike Pixelmon, which answers from the species' ultra beast
     * flag.
     */
    public boolean isUltraBeast() { return false; }

    public boolean isParadox() { return false; }

    public List<Holder<Type>> getTypes() {
        return form.getTypes().stream().<Holder<Type>>map(PixelmonRegistry.TYPES::getHolderOrThrow).toList();
    }

    /** The battle this Pokémon is in, or null. */
    public BattleController getBattleController() { return battleController; }

    public void setBattleController(BattleController controller) { battleController = controller; }

    /** Writes the full state into the tag and returns it. */
    public CompoundTag writeToNBT(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("UUID", uuid.toString());
        tag.putInt("ndex", species.getDex());
        tag.putString("Species", species.getName());
        tag.putString("Form", form.getName());
        tag.putInt("Level", level);
        tag.putInt("EXP", experience);
        tag.putString("Nature", nature.name().toLowerCase(Locale.ROOT));
        tag.putInt("Health", getHealth());
        tag.putBoolean("Shiny", shiny);
        tag.putBoolean("Untradeable", untradeable);
        tag.putBoolean("IsEgg", egg);
        ListTag moves = new ListTag();
        for (Attack attack : moveset) {
            CompoundTag move = new CompoundTag();
            move.putString("id", attack.getMove().getResourceLocation().toString());
            move.putInt("PP", attack.getPP());
            moves.add(move);
        }
        tag.put("Moveset", moves);
        if (!heldItem.isEmpty()) tag.put("HeldItem", heldItem.save(registries));
        else tag.remove("HeldItem");
        return tag;
    }

    /** The inverse of writeToNBT. The level is kept between 1 and 100, as the host's level cap would. */
    static Pokemon readFromNBT(CompoundTag tag, HolderLookup.Provider registries) {
        Species species = PixelmonSpecies.fromDex(tag.getInt("ndex"))
                .or(() -> PixelmonSpecies.get(tag.getString("Species")))
                .orElseThrow(() -> new IllegalArgumentException("Unknown species in Pokémon NBT: " + tag.getInt("ndex") + " " + tag.getString("Species")));
        Pokemon pokemon = new Pokemon(species);
        try {
            pokemon.uuid = UUID.fromString(tag.getString("UUID"));
        } catch (IllegalArgumentException noUuid) {
            pokemon.uuid = UUID.randomUUID();
        }
        Nature nature = Nature.byName(tag.getString("Nature"));
        if (nature != null) pokemon.nature = nature;
        pokemon.setLevelNum(Math.max(1, Math.min(100, tag.getInt("Level"))));
        pokemon.setExperience(tag.getInt("EXP"));
        pokemon.shiny = tag.getBoolean("Shiny");
        pokemon.untradeable = tag.getBoolean("Untradeable");
        pokemon.egg = tag.getBoolean("IsEgg");
        if (tag.contains("Moveset")) {
            pokemon.moveset.clear();
            ListTag list = tag.getList("Moveset", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                ImmutableAttack move = ImmutableAttack.get(entry.getString("id"));
                if (move == null) continue;
                Attack attack = new Attack(move);
                attack.setPP(entry.getInt("PP"));
                pokemon.moveset.add(attack);
            }
        }
        if (tag.contains("HeldItem")) pokemon.setHeldItem(ItemStack.parseOptional(registries, tag.getCompound("HeldItem")));
        pokemon.health = pokemon.getMaxHealth();
        if (tag.contains("Health")) pokemon.setHealth(tag.getInt("Health"));
        return pokemon;
    }

    @Override
    public String toString() {
        return species.getName() + " Lv." + level + " " + getHealth() + "/" + getMaxHealth() + " HP";
    }
}
