/*
 * Defines a Forge SimpleChannel for three server-to-client messages, plus the server-side helpers
 * that fill and send them. Each send method gathers values from ConfigLoader, the player's
 * InternalAttributes capability or its own arguments, wraps them in a packet object and sends it
 * to one player. The channel then runs that packet's encode on the server and its decode and
 * handle on the client. The buffer carries no field names, so each encode and its decode must
 * write and read the same types in the same order. Handlers queue their work and mark the packet
 * handled straight away. register has to run before any send, because it assigns the message ids.
 */
package com.yourname.damageoverhaul.registry;

import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.capability.InternalAttributes;
import com.yourname.damageoverhaul.capability.InternalAttributesCapability;
import com.yourname.damageoverhaul.client.InternalAttributesClient;
import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.event.ImpactEffectHandler;
import com.yourname.damageoverhaul.integration.MoreAttributesBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * S2C 网络消息（使用 Forge SimpleChannel）：
 *  S2C -- sendConfigToPlayer : 将已解析的全部配置同步给客户端
 *  S2C -- sendInternalAttributesToPlayer : 服务端权威同步 state + meta + levels + xp
 *  S2C -- sendStunToPlayer : 同步目标实体的眩晕结束 tick
 */
public class ModMessages {

    /**
     * Both acceptance predicates below compare against this string, so a client and server with
     * different values reject each other on this channel. Changing any wire layout in this class
     * without changing this value lets mismatched builds connect and misread each other's buffers.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * The channel is named damageoverhaul:main. The supplier reports the local version, and both
     * the client-side and server-side checks accept only an exact match with "1".
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("damageoverhaul", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * Post-incremented once per registerMessage call, so the ids are 0, 1 and 2 in the order
     * register lists the packets. Reordering those calls changes which id each packet uses on the
     * wire.
     */
    private static int packetId = 0;

    /**
     * Binds each packet class to its encoder, decoder and handler, and limits all three to
     * PLAY_TO_CLIENT. These packets therefore only travel from the server to a client.
     */
    public static void register() {
        // Takes id 0. packetId++ supplies the current value and then advances the counter for the
        // next registration.
        CHANNEL.registerMessage(packetId++,
                ConfigSyncPacket.class,
                ConfigSyncPacket::encode,
                ConfigSyncPacket::decode,
                ConfigSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Takes id 1, after the config packet.
        CHANNEL.registerMessage(packetId++,
                InternalAttributeSyncPacket.class,
                InternalAttributeSyncPacket::encode,
                InternalAttributeSyncPacket::decode,
                InternalAttributeSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Takes id 2, the last of the three registrations.
        CHANNEL.registerMessage(packetId++,
                StunSyncPacket.class,
                StunSyncPacket::encode,
                StunSyncPacket::decode,
                StunSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * 服务端权威同步：发送 state + meta 上限 + 玩家当前 level/xp。
     * state: 0 禁用、1 本mod独立系统、2 外部 moreattributes 接管。
     */
    public static void sendInternalAttributesToPlayer(ServerPlayer player) {
        // Every branch below assigns the state exactly once, so the compiler accepts the later use
        // without an initial value.
        int state;
        // These empty defaults survive whenever the state is not active or the capability is
        // absent, and encode then writes zero counts for levels and xp.
        Map<String, Integer> levelMap = Collections.emptyMap();
        Map<String, Double> xpMap = Collections.emptyMap();
        // This check comes first, so when the bridge is present the state is STATE_SLEEPING even
        // if config enables internal attributes. In that case no player levels are sent.
        if (MoreAttributesBridge.isPresent()) {
            state = InternalAttributesClient.STATE_SLEEPING;
        } else if (!ConfigLoader.isInternalAttributesEnabled()) {
            state = InternalAttributesClient.STATE_DISABLED;
        } else {
            state = InternalAttributesClient.STATE_ACTIVE;
            // resolve().orElse(null) turns a missing capability into null instead of throwing. The
            // packet then still goes out in the active state, but with empty levels and xp.
            InternalAttributes cap = player.getCapability(InternalAttributesCapability.INTERNAL).resolve().orElse(null);
            if (cap != null) {
                levelMap = cap.getLevels();
                xpMap = cap.getXpMap();
            }
        }
        // meta is built in every state, including disabled and sleeping, so the client always
        // receives each configured name's {base, max} pair. For example, base 1 and max 50 becomes
        // [1, 50]. LinkedHashMap keeps the order in which ConfigLoader lists the names.
        Map<String, int[]> meta = new LinkedHashMap<>();
        for (String name : ConfigLoader.getInternalAttributeNames()) {
            meta.put(name, new int[]{ConfigLoader.getInternalBaseLevel(name), ConfigLoader.getInternalMaxLevel(name)});
        }
        // baseXp and the exponent come from config and are sent whatever the state is.
        CHANNEL.sendTo(new InternalAttributeSyncPacket(state,
                        ConfigLoader.getInternalLevelBaseXp(),
                        ConfigLoader.getInternalLevelExponent(),
                        meta, levelMap, xpMap),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * The arguments are positional and must follow ConfigSyncPacket's constructor order exactly.
     * Several booleans and same-typed maps sit next to each other, for example weaponScaling and
     * armorScaling, so swapping two of them still compiles and silently mislabels the data.
     */
    public static void sendConfigToPlayer(ServerPlayer player) {
        CHANNEL.sendTo(new ConfigSyncPacket(
                        ConfigLoader.getDamageTypes(),
                        ConfigLoader.getWeaponCacheSnapshot(),
                        ConfigLoader.getArmorCacheSnapshot(),
                        ConfigLoader.getProjectileCacheSnapshot(),
                        ConfigLoader.getManaRepairCacheSnapshot(),
                        ConfigLoader.getRangedDamageSource(),
                        ConfigLoader.getDisplayConfigSnapshot(),
                        ConfigLoader.getProjItemMapSnapshot(),
                        ConfigLoader.isAllowDangerousReplace(),
                        ConfigLoader.isExternalCharmsEnabled(),
                        ConfigLoader.getExternalCharmCacheSnapshot(),
                        ConfigLoader.isMobEffectsEnabled(),
                        ConfigLoader.getMobEffectCacheSnapshot(),
                        ConfigLoader.isWeaponScalingEnabled(),
                        ConfigLoader.getWeaponScalingSnapshot(),
                        ConfigLoader.isArmorScalingEnabled(),
                        ConfigLoader.getArmorScalingSnapshot(),
                        ConfigLoader.getScalingAttributes(),
                        ConfigLoader.getWeaponGuardBreakSnapshot(),
                        ConfigLoader.getArmorToughnessSnapshot(),
                        ConfigLoader.getImpactEffectsSnapshot()
                ),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    // ===================================================================
    //  序列化工具方法
    // ===================================================================

    private static void writeResourceLocationMap(FriendlyByteBuf buf, Map<ResourceLocation, Map<String, Float>> map) {
        buf.writeInt(map.size());
        for (Map.Entry<ResourceLocation, Map<String, Float>> e : map.entrySet()) {
            buf.m_130085_(e.getKey());
            writeFloatMap(buf, e.getValue());
        }
    }

    private static Map<ResourceLocation, Map<String, Float>> readResourceLocationMap(FriendlyByteBuf buf) {
        int n = buf.readInt();
        Map<ResourceLocation, Map<String, Float>> result = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            ResourceLocation k = buf.m_130281_();
            Map<String, Float> v = readFloatMap(buf);
            result.put(k, v);
        }
        return result;
    }

    private static void writeFloatMap(FriendlyByteBuf buf, Map<String, Float> map) {
        // A null map is written as count 0, so the reader builds an empty map. Null does not
        // survive the round trip. Values must be non-null, because writeFloat takes a primitive
        // float.
        if (map == null) { buf.writeInt(0); return; }
        buf.writeInt(map.size());
        for (Map.Entry<String, Float> e : map.entrySet()) {
            buf.m_130070_(e.getKey());
            buf.writeFloat(e.getValue());
        }
    }

    /**
     * Reads the count and then that many key/float pairs in the order writeFloatMap wrote them. A
     * count of 0 yields an empty LinkedHashMap, never null.
     */
    private static Map<String, Float> readFloatMap(FriendlyByteBuf buf) {
        int n = buf.readInt();
        Map<String, Float> r = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String k = buf.m_130277_();
            float v = buf.readFloat();
            r.put(k, v);
        }
        return r;
    }

    /**
     * Layout: row count, then per row its key, the number of type entries, and per type its name
     * followed by a float map. For example, {"sword": {"slash": {"str": 1.2}}} goes out as 1,
     * "sword", 1, "slash", 1, "str", 1.2. The row's own itemId is not written, and only the outer
     * map has a null guard, so each row's multipliers must be non-null.
     */
    private static void writeScalingMap(FriendlyByteBuf buf, Map<String, ConfigLoader.ScalingRow> map) {
        if (map == null) { buf.writeInt(0); return; }
        buf.writeInt(map.size());
        for (Map.Entry<String, ConfigLoader.ScalingRow> e : map.entrySet()) {
            buf.m_130070_(e.getKey());
            Map<String, Map<String, Float>> multipliers = e.getValue().multipliers;
            buf.writeInt(multipliers.size());
            for (Map.Entry<String, Map<String, Float>> typeEntry : multipliers.entrySet()) {
                buf.m_130070_(typeEntry.getKey());
                writeFloatMap(buf, typeEntry.getValue());
            }
        }
    }

    /**
     * Mirrors writeScalingMap level by level. Each ScalingRow is rebuilt with the map key as its
     * itemId, so that key becomes the row's id on the client.
     */
    private static Map<String, ConfigLoader.ScalingRow> readScalingMap(FriendlyByteBuf buf) {
        int n = buf.readInt();
        Map<String, ConfigLoader.ScalingRow> r = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String itemId = buf.m_130277_();
            int tn = buf.readInt();
            Map<String, Map<String, Float>> multipliers = new LinkedHashMap<>();
            for (int j = 0; j < tn; j++) {
                String type = buf.m_130277_();
                multipliers.put(type, readFloatMap(buf));
            }
            r.put(itemId, new ConfigLoader.ScalingRow(itemId, multipliers));
        }
        return r;
    }

    /**
     * Iterates values only and never writes the map keys. The reader keys each entry by
     * wgb.itemId, so a key that differed from itemId on the server comes back keyed by itemId.
     */
    private static void writeWeaponGuardBreakMap(FriendlyByteBuf buf, Map<String, ConfigLoader.WeaponGuardBreak> map) {
        if (map == null) { buf.writeInt(0); return; }
        buf.writeInt(map.size());
        for (ConfigLoader.WeaponGuardBreak wgb : map.values()) {
            buf.m_130070_(wgb.itemId);
            buf.writeFloat(wgb.guardBreak);
            // A null effect is sent as an empty string, and the reader turns empty back into null.
            // A real empty string and null therefore both arrive as null.
            buf.m_130070_(wgb.impactEffect == null ? "" : wgb.impactEffect);
        }
    }

    /**
     * Reads the itemId, guardBreak and effect in the same order the writer used for each entry.
     */
    private static Map<String, ConfigLoader.WeaponGuardBreak> readWeaponGuardBreakMap(FriendlyByteBuf buf) {
        int n = buf.readInt();
        Map<String, ConfigLoader.WeaponGuardBreak> r = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String itemId = buf.m_130277_();
            float guardBreak = buf.readFloat();
            String effect = buf.m_130277_();
            r.put(itemId, new ConfigLoader.WeaponGuardBreak(itemId, guardBreak,
                    effect.isEmpty() ? null : effect));
        }
        return r;
    }

    /**
     * Like the guard-break writer, this sends only values, and the reader re-keys each entry by
     * at.itemId.
     */
    private static void writeArmorToughnessMap(FriendlyByteBuf buf, Map<String, ConfigLoader.ArmorToughness> map) {
        if (map == null) { buf.writeInt(0); return; }
        buf.writeInt(map.size());
        for (ConfigLoader.ArmorToughness at : map.values()) {
            buf.m_130070_(at.itemId);
            buf.writeFloat(at.toughness);
        }
    }

    /**
     * Each entry is an itemId followed by one float toughness, keyed by itemId on the client.
     */
    private static Map<String, ConfigLoader.ArmorToughness> readArmorToughnessMap(FriendlyByteBuf buf) {
        int n = buf.readInt();
        Map<String, ConfigLoader.ArmorToughness> r = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String itemId = buf.m_130277_();
            float toughness = buf.readFloat();
            r.put(itemId, new ConfigLoader.ArmorToughness(itemId, toughness));
        }
        return r;
    }

    /**
     * Fixed record per entry: the id, four floats (upDown, leftRight, forwardBackward, distance)
     * and two ints (durationTick, aiPauseTick). Only ie.id identifies the entry, and the map key
     * is not sent.
     */
    private static void writeImpactEffectMap(FriendlyByteBuf buf, Map<String, ConfigLoader.ImpactEffect> map) {
        if (map == null) { buf.writeInt(0); return; }
        buf.writeInt(map.size());
        for (ConfigLoader.ImpactEffect ie : map.values()) {
            buf.m_130070_(ie.id);
            buf.writeFloat(ie.upDown);
            buf.writeFloat(ie.leftRight);
            buf.writeFloat(ie.forwardBackward);
            buf.writeFloat(ie.distance);
            buf.writeInt(ie.durationTick);
            buf.writeInt(ie.aiPauseTick);
        }
    }

    /**
     * Reads the seven fields in the writer's order into locals first, so the constructor call
     * cannot change the read order. Entries are re-keyed by id.
     */
    private static Map<String, ConfigLoader.ImpactEffect> readImpactEffectMap(FriendlyByteBuf buf) {
        int n = buf.readInt();
        Map<String, ConfigLoader.ImpactEffect> r = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String id = buf.m_130277_();
            float upDown = buf.readFloat();
            float leftRight = buf.readFloat();
            float forwardBackward = buf.readFloat();
            float distance = buf.readFloat();
            int durationTick = buf.readInt();
            int aiPauseTick = buf.readInt();
            r.put(id, new ConfigLoader.ImpactEffect(id, upDown, leftRight, forwardBackward,
                    distance, durationTick, aiPauseTick));
        }
        return r;
    }

    // ===================================================================
    //  ConfigSyncPacket
    // ===================================================================

    public static class ConfigSyncPacket {
        /**
         * Each field holds whatever reference was passed to the constructor; no copy is made here.
         */
        final List<String> damageTypes;
        final Map<ResourceLocation, ConfigLoader.WeaponDistribution> weapons;
        final Map<ResourceLocation, ConfigLoader.ArmorResistance> armors;
        final Map<ResourceLocation, ConfigLoader.ProjectileConfig> projectiles;
        final Map<ResourceLocation, ConfigLoader.ManaRepairEntry> manaRepairs;
        final String rangedDamageSource;
        final Map<String, Boolean> displayConfig;
        final Map<ResourceLocation, ConfigLoader.ProjectileItemMapping> projItemMap;
        final boolean allowDangerousReplace;
        final boolean externalCharmsEnabled;
        final Map<String, ConfigLoader.ExternalCharmConfig> externalCharms;
        final boolean mobEffectsEnabled;
        final Map<String, ConfigLoader.MobEffectValues> mobEffects;
        final boolean weaponScalingEnabled;
        final Map<String, ConfigLoader.ScalingRow> weaponScaling;
        final boolean armorScalingEnabled;
        final Map<String, ConfigLoader.ScalingRow> armorScaling;
        final List<String> scalingAttributes;
        final Map<String, ConfigLoader.WeaponGuardBreak> weaponGuardBreak;
        final Map<String, ConfigLoader.ArmorToughness> armorToughness;
        final Map<String, ConfigLoader.ImpactEffect> impactEffects;

        /**
         * Performs no null checks. encode dereferences damageTypes, weapons, armors, projectiles,
         * manaRepairs, displayConfig, projItemMap, externalCharms and mobEffects directly, so
         * those must be non-null. The scaling maps, scalingAttributes, weaponGuardBreak,
         * armorToughness and impactEffects may be null and then decode as empty.
         */
        public ConfigSyncPacket(List<String> damageTypes,
                                Map<ResourceLocation, ConfigLoader.WeaponDistribution> weapons,
                                Map<ResourceLocation, ConfigLoader.ArmorResistance> armors,
                                Map<ResourceLocation, ConfigLoader.ProjectileConfig> projectiles,
                                Map<ResourceLocation, ConfigLoader.ManaRepairEntry> manaRepairs,
                                String rangedDamageSource,
                                Map<String, Boolean> displayConfig,
                                Map<ResourceLocation, ConfigLoader.ProjectileItemMapping> projItemMap,
                                boolean allowDangerousReplace,
                                boolean externalCharmsEnabled,
                                Map<String, ConfigLoader.ExternalCharmConfig> externalCharms,
                                boolean mobEffectsEnabled,
                                Map<String, ConfigLoader.MobEffectValues> mobEffects,
                                boolean weaponScalingEnabled,
                                Map<String, ConfigLoader.ScalingRow> weaponScaling,
                                boolean armorScalingEnabled,
                                Map<String, ConfigLoader.ScalingRow> armorScaling,
                                List<String> scalingAttributes,
                                Map<String, ConfigLoader.WeaponGuardBreak> weaponGuardBreak,
                                Map<String, ConfigLoader.ArmorToughness> armorToughness,
                                Map<String, ConfigLoader.ImpactEffect> impactEffects) {
            this.damageTypes = damageTypes;
            this.weapons = weapons;
            this.armors = armors;
            this.projectiles = projectiles;
            this.manaRepairs = manaRepairs;
            this.rangedDamageSource = rangedDamageSource;
            this.displayConfig = displayConfig;
            this.projItemMap = projItemMap;
            this.allowDangerousReplace = allowDangerousReplace;
            this.externalCharmsEnabled = externalCharmsEnabled;
            this.externalCharms = externalCharms;
            this.mobEffectsEnabled = mobEffectsEnabled;
            this.mobEffects = mobEffects;
            this.weaponScalingEnabled = weaponScalingEnabled;
            this.weaponScaling = weaponScaling;
            this.armorScalingEnabled = armorScalingEnabled;
            this.armorScaling = armorScaling;
            this.scalingAttributes = scalingAttributes;
            this.weaponGuardBreak = weaponGuardBreak;
            this.armorToughness = armorToughness;
            this.impactEffects = impactEffects;
        }

        /**
         * Writes the sections in a fixed sequence that decode walks in the same order. Adding a
         * field means inserting both the write and the read at the same position.
         */
        public static void encode(ConfigSyncPacket pkt, FriendlyByteBuf buf) {
            // damageTypes
            buf.writeInt(pkt.damageTypes.size());
            // Each string is written after the count, so the reader can loop exactly that many
            // times.
            for (String s : pkt.damageTypes) buf.m_130070_(s);

            // weapons
            buf.writeInt(pkt.weapons.size());
            for (Map.Entry<ResourceLocation, ConfigLoader.WeaponDistribution> e : pkt.weapons.entrySet()) {
                buf.m_130085_(e.getKey());
                // A null displayName is written as an empty string, and decode restores it to
                // null.
                buf.m_130070_(e.getValue().displayName == null ? "" : e.getValue().displayName);
                writeFloatMap(buf, e.getValue().damageDistribution);
            }

            // armors
            buf.writeInt(pkt.armors.size());
            for (Map.Entry<ResourceLocation, ConfigLoader.ArmorResistance> e : pkt.armors.entrySet()) {
                buf.m_130085_(e.getKey());
                buf.m_130070_(e.getValue().displayName == null ? "" : e.getValue().displayName);
                writeFloatMap(buf, e.getValue().resistances);
            }

            // projectiles
            buf.writeInt(pkt.projectiles.size());
            for (Map.Entry<ResourceLocation, ConfigLoader.ProjectileConfig> e : pkt.projectiles.entrySet()) {
                buf.m_130085_(e.getKey());
                // followDefault is written before the distribution, and decode reads it in that
                // order.
                buf.writeBoolean(e.getValue().followDefault);
                writeFloatMap(buf, e.getValue().damageDistribution);
            }

            // mana_repair
            buf.writeInt(pkt.manaRepairs.size());
            for (Map.Entry<ResourceLocation, ConfigLoader.ManaRepairEntry> e : pkt.manaRepairs.entrySet()) {
                buf.m_130085_(e.getKey());
                buf.writeBoolean(e.getValue().enabled);
                // Each mana entry is a key, an enabled flag and an int cost, in that order.
                buf.writeInt(e.getValue().manaPerDurability);
            }

            // rangedDamageSource
            buf.m_130070_(pkt.rangedDamageSource);

            // displayConfig
            buf.writeInt(pkt.displayConfig.size());
            // The Boolean values are unboxed here, so a null value cannot be sent.
            for (Map.Entry<String, Boolean> e : pkt.displayConfig.entrySet()) {
                buf.m_130070_(e.getKey());
                buf.writeBoolean(e.getValue());
            }

            // projItemMap
            buf.writeInt(pkt.projItemMap.size());
            for (Map.Entry<ResourceLocation, ConfigLoader.ProjectileItemMapping> e : pkt.projItemMap.entrySet()) {
                // Each mapping sends the item key, then the entity id, then the replace flag.
                buf.m_130085_(e.getKey());
                buf.m_130085_(e.getValue().entityId);
                buf.writeBoolean(e.getValue().replaceEntity);
            }

            // 危险配置
            buf.writeBoolean(pkt.allowDangerousReplace);

            // 饰品支持
            buf.writeBoolean(pkt.externalCharmsEnabled);
            // The charm table is sent even when externalCharmsEnabled is false, so the client
            // always receives the full table alongside the flag.
            buf.writeInt(pkt.externalCharms.size());
            for (Map.Entry<String, ConfigLoader.ExternalCharmConfig> e : pkt.externalCharms.entrySet()) {
                buf.m_130070_(e.getKey());
                // Attack bonuses go first and defense resistances second; decode reads atk before
                // def.
                writeFloatMap(buf, e.getValue().attackBonuses);
                writeFloatMap(buf, e.getValue().defenseResistances);
                buf.writeFloat(e.getValue().toughness);
            }

            // 药水效果
            buf.writeBoolean(pkt.mobEffectsEnabled);
            // As with charms, the effect table is written regardless of its enabled flag.
            buf.writeInt(pkt.mobEffects.size());
            for (Map.Entry<String, ConfigLoader.MobEffectValues> e : pkt.mobEffects.entrySet()) {
                buf.m_130070_(e.getKey());
                // The four floats follow a fixed order: resist up, resist down, damage up, damage
                // down.
                buf.writeFloat(e.getValue().resistUpPerLevel);
                buf.writeFloat(e.getValue().resistDownPerLevel);
                buf.writeFloat(e.getValue().damageUpPerLevel);
                buf.writeFloat(e.getValue().damageDownPerLevel);
            }

            // 武器属性补正
            buf.writeBoolean(pkt.weaponScalingEnabled);
            // Each scaling section is its flag followed by its table. Weapon comes before armor,
            // and decode keeps that sequence.
            writeScalingMap(buf, pkt.weaponScaling);

            // 盔甲属性补正
            buf.writeBoolean(pkt.armorScalingEnabled);
            writeScalingMap(buf, pkt.armorScaling);

            // 属性名列表
            buf.writeInt(pkt.scalingAttributes == null ? 0 : pkt.scalingAttributes.size());
            // A null list is written as count 0 and arrives as an empty list.
            if (pkt.scalingAttributes != null) {
                for (String attr : pkt.scalingAttributes) buf.m_130070_(attr);
            }

            // 武器削韧
            writeWeaponGuardBreakMap(buf, pkt.weaponGuardBreak);

            // 盔甲韧性
            writeArmorToughnessMap(buf, pkt.armorToughness);

            // 冲击效果
            writeImpactEffectMap(buf, pkt.impactEffects);
        }

        /**
         * Reverses encode section by section, building LinkedHashMaps so the client sees entries
         * in the server's iteration order.
         */
        public static ConfigSyncPacket decode(FriendlyByteBuf buf) {
            // damageTypes
            int n = buf.readInt();
            // n is reused for each counted section and reassigned before every loop.
            List<String> damageTypes = new ArrayList<>();
            for (int i = 0; i < n; i++) damageTypes.add(buf.m_130277_());

            // weapons
            n = buf.readInt();
            Map<ResourceLocation, ConfigLoader.WeaponDistribution> weapons = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                ResourceLocation id = buf.m_130281_();
                String displayName = buf.m_130277_();
                Map<String, Float> dist = readFloatMap(buf);
                ConfigLoader.WeaponDistribution wd = new ConfigLoader.WeaponDistribution();
                // The empty string sent for a missing name becomes null again.
                wd.displayName = displayName.isEmpty() ? null : displayName;
                wd.damageDistribution = dist;
                weapons.put(id, wd);
            }

            // armors
            n = buf.readInt();
            Map<ResourceLocation, ConfigLoader.ArmorResistance> armors = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                ResourceLocation id = buf.m_130281_();
                String displayName = buf.m_130277_();
                Map<String, Float> res = readFloatMap(buf);
                ConfigLoader.ArmorResistance ar = new ConfigLoader.ArmorResistance();
                // Same restoration as for weapons: an empty armor name becomes null.
                ar.displayName = displayName.isEmpty() ? null : displayName;
                ar.resistances = res;
                armors.put(id, ar);
            }

            // projectiles
            n = buf.readInt();
            Map<ResourceLocation, ConfigLoader.ProjectileConfig> projs = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                ResourceLocation id = buf.m_130281_();
                boolean follow = buf.readBoolean();
                Map<String, Float> dist = readFloatMap(buf);
                // The flag and distribution are passed to the constructor in the order they were
                // read.
                projs.put(id, new ConfigLoader.ProjectileConfig(follow, dist));
            }

            // manaRepairs
            n = buf.readInt();
            Map<ResourceLocation, ConfigLoader.ManaRepairEntry> manaRepairs = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                ResourceLocation id = buf.m_130281_();
                boolean enabled = buf.readBoolean();
                int cost = buf.readInt();
                // The enabled flag and the cost go into the entry in the order the writer sent
                // them.
                manaRepairs.put(id, new ConfigLoader.ManaRepairEntry(enabled, cost));
            }

            // rangedDamageSource
            String ranged = buf.m_130277_();

            // displayConfig
            n = buf.readInt();
            Map<String, Boolean> displayConfig = new LinkedHashMap<>();
            // Java evaluates arguments left to right, so the key string is read before its
            // boolean, matching encode.
            for (int i = 0; i < n; i++) displayConfig.put(buf.m_130277_(), buf.readBoolean());

            // projItemMap
            n = buf.readInt();
            Map<ResourceLocation, ConfigLoader.ProjectileItemMapping> projItemMap = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                ResourceLocation itemId = buf.m_130281_();
                ResourceLocation entityId = buf.m_130281_();
                boolean replace = buf.readBoolean();
                // The entry is keyed by item id, with the entity id and the replace flag stored
                // inside it.
                projItemMap.put(itemId, new ConfigLoader.ProjectileItemMapping(entityId, replace));
            }

            // allowDangerousReplace
            boolean allowDangerous = buf.readBoolean();

            // 饰品支持
            boolean externalCharmsEnabled = buf.readBoolean();
            int extN = buf.readInt();
            Map<String, ConfigLoader.ExternalCharmConfig> externalCharms = new LinkedHashMap<>();
            for (int i = 0; i < extN; i++) {
                String itemId = buf.m_130277_();
                Map<String, Float> atk = readFloatMap(buf);
                Map<String, Float> def = readFloatMap(buf);
                float toughness = buf.readFloat();
                // The string key also becomes the config's itemId.
                externalCharms.put(itemId, new ConfigLoader.ExternalCharmConfig(itemId, atk, def, toughness));
            }

            // 药水效果
            boolean mobEffectsEnabled = buf.readBoolean();
            int meN = buf.readInt();
            Map<String, ConfigLoader.MobEffectValues> mobEffects = new LinkedHashMap<>();
            for (int i = 0; i < meN; i++) {
                String type = buf.m_130277_();
                // The four readFloat calls run left to right, so the values reach the constructor
                // in the writer's order: resistUp, resistDown, damageUp, damageDown. The
                // constructor's parameters must follow that sequence.
                mobEffects.put(type, new ConfigLoader.MobEffectValues(
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()));
            }

            // 武器属性补正
            boolean weaponScalingEnabled = buf.readBoolean();
            // Reads the flag and then the table, mirroring the weapon scaling write.
            Map<String, ConfigLoader.ScalingRow> weaponScaling = readScalingMap(buf);

            // 盔甲属性补正
            boolean armorScalingEnabled = buf.readBoolean();
            Map<String, ConfigLoader.ScalingRow> armorScaling = readScalingMap(buf);

            // 属性名列表
            int saN = buf.readInt();
            List<String> scalingAttributes = new ArrayList<>();
            // Strings are read one per count, and an empty list results when the writer sent 0.
            for (int i = 0; i < saN; i++) scalingAttributes.add(buf.m_130277_());

            // 武器削韧
            Map<String, ConfigLoader.WeaponGuardBreak> weaponGuardBreak = readWeaponGuardBreakMap(buf);

            // 盔甲韧性
            Map<String, ConfigLoader.ArmorToughness> armorToughness = readArmorToughnessMap(buf);

            // 冲击效果
            Map<String, ConfigLoader.ImpactEffect> impactEffects = readImpactEffectMap(buf);

            // The arguments are positional and must match the constructor order used by
            // sendConfigToPlayer.
            return new ConfigSyncPacket(damageTypes, weapons, armors, projs, manaRepairs, ranged, displayConfig,
                    projItemMap, allowDangerous,
                    externalCharmsEnabled, externalCharms,
                    mobEffectsEnabled, mobEffects,
                    weaponScalingEnabled, weaponScaling,
                    armorScalingEnabled, armorScaling, scalingAttributes,
                    weaponGuardBreak, armorToughness, impactEffects);
        }

        /**
         * enqueueWork defers applying the config to the client's main thread.
         * setPacketHandled(true) runs immediately, before that queued work executes.
         */
        public static void handle(ConfigSyncPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ConfigLoader.applySyncedConfig(
                        pkt.damageTypes, pkt.weapons, pkt.armors, pkt.projectiles,
                        pkt.manaRepairs, pkt.rangedDamageSource, pkt.displayConfig,
                        pkt.projItemMap, pkt.allowDangerousReplace,
                        pkt.externalCharmsEnabled, pkt.externalCharms,
                        pkt.mobEffectsEnabled, pkt.mobEffects,
                        pkt.weaponScalingEnabled, pkt.weaponScaling,
                        pkt.armorScalingEnabled, pkt.armorScaling, pkt.scalingAttributes,
                        pkt.weaponGuardBreak, pkt.armorToughness, pkt.impactEffects
                );
                // The logged sizes come from the decoded maps, which decode always builds as
                // non-null.
                DamageOverhaulMod.LOGGER.info("[ConfigSync] 已接收并应用服务端配置: " +
                                "武器({}) 护甲({}) 射弹({}) Mana({}) damageTypes({}) " +
                                "射弹映射({}) 第三方饰品({}) 药水效果({}) " +
                                "武器补正({}) 盔甲补正({}) 削韧({}) 护甲韧性({}) 冲击效果({}) dangerousReplace={}",
                        pkt.weapons.size(), pkt.armors.size(), pkt.projectiles.size(),
                        pkt.manaRepairs.size(), pkt.damageTypes.size(), pkt.projItemMap.size(),
                        pkt.externalCharms.size(), pkt.mobEffects.size(),
                        pkt.weaponScaling.size(), pkt.armorScaling.size(),
                        pkt.weaponGuardBreak.size(), pkt.armorToughness.size(),
                        pkt.impactEffects.size(), pkt.allowDangerousReplace);
            });
            ctx.setPacketHandled(true);
        }
    }

    // ===================================================================
    //  InternalAttributeSyncPacket
    // ===================================================================

    public static class InternalAttributeSyncPacket {
        /**
         * Written as a single byte, so only values that fit in a signed byte round-trip unchanged.
         */
        final int state;
        final double baseXp;
        final double exponent;
        final Map<String, int[]> meta;     // name -> {base, max}
        final Map<String, Integer> levels; // name -> level
        final Map<String, Double> xp;      // name -> accumulated xp

        public InternalAttributeSyncPacket(int state, double baseXp, double exponent,
                                           Map<String, int[]> meta,
                                           Map<String, Integer> levels,
                                           Map<String, Double> xp) {
            this.state = state;
            this.baseXp = baseXp;
            this.exponent = exponent;
            this.meta = meta;
            this.levels = levels;
            this.xp = xp;
        }

        public static void encode(InternalAttributeSyncPacket pkt, FriendlyByteBuf buf) {
            // writeByte keeps the low 8 bits and decode's readByte is signed. For example, 200
            // would arrive as -56.
            buf.writeByte(pkt.state);
            buf.writeDouble(pkt.baseXp);
            buf.writeDouble(pkt.exponent);
            // Null maps are treated as empty here, so each section still writes a count.
            Map<String, int[]> metaMap = pkt.meta == null ? Collections.emptyMap() : pkt.meta;
            buf.writeInt(metaMap.size());
            for (Map.Entry<String, int[]> e : metaMap.entrySet()) {
                buf.m_130070_(e.getKey());
                int[] v = e.getValue();
                // A short array falls back to defaults. {5} sends base 5 and max 100, and {} sends
                // 0 and 100.
                buf.writeInt(v.length > 0 ? v[0] : 0);
                buf.writeInt(v.length > 1 ? v[1] : 100);
            }
            Map<String, Integer> lv = pkt.levels == null ? Collections.emptyMap() : pkt.levels;
            buf.writeInt(lv.size());
            for (Map.Entry<String, Integer> e : lv.entrySet()) {
                buf.m_130070_(e.getKey());
                // Integer values are unboxed, so each entry needs a non-null level.
                buf.writeInt(e.getValue());
            }
            Map<String, Double> xpMap = pkt.xp == null ? Collections.emptyMap() : pkt.xp;
            buf.writeInt(xpMap.size());
            for (Map.Entry<String, Double> e : xpMap.entrySet()) {
                buf.m_130070_(e.getKey());
                buf.writeDouble(e.getValue());
            }
        }

        /**
         * Reads state, baseXp, exponent, then the three counted sections in encode's order.
         */
        public static InternalAttributeSyncPacket decode(FriendlyByteBuf buf) {
            int state = buf.readByte();
            double baseXp = buf.readDouble();
            double exponent = buf.readDouble();
            int mn = buf.readInt();
            Map<String, int[]> meta = new LinkedHashMap<>();
            for (int i = 0; i < mn; i++) {
                String name = buf.m_130277_();
                // The two readInt calls run left to right, filling base first and then max.
                meta.put(name, new int[]{buf.readInt(), buf.readInt()});
            }
            int ln = buf.readInt();
            Map<String, Integer> levels = new LinkedHashMap<>();
            for (int i = 0; i < ln; i++) {
                levels.put(buf.m_130277_(), buf.readInt());
            }
            int xn = buf.readInt();
            Map<String, Double> xp = new LinkedHashMap<>();
            for (int i = 0; i < xn; i++) {
                xp.put(buf.m_130277_(), buf.readDouble());
            }
            return new InternalAttributeSyncPacket(state, baseXp, exponent, meta, levels, xp);
        }

        /**
         * Passes all six values to InternalAttributesClient.set on the main thread; the packet is
         * marked handled before that runs.
         */
        public static void handle(InternalAttributeSyncPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> InternalAttributesClient.set(
                    pkt.state, pkt.baseXp, pkt.exponent, pkt.meta, pkt.levels, pkt.xp));
            ctx.setPacketHandled(true);
        }
    }

    // ===================================================================
    //  StunSyncPacket
    // ===================================================================

    public static class StunSyncPacket {
        /**
         * Identifies the target by its numeric entity id, which the client looks up in its own
         * loaded level.
         */
        final int entityId;
        final long stunEndTick;

        public StunSyncPacket(int entityId, long stunEndTick) {
            this.entityId = entityId;
            this.stunEndTick = stunEndTick;
        }

        /**
         * Fixed 12-byte body: the int id followed by the long tick.
         */
        public static void encode(StunSyncPacket pkt, FriendlyByteBuf buf) {
            buf.writeInt(pkt.entityId);
            buf.writeLong(pkt.stunEndTick);
        }

        public static StunSyncPacket decode(FriendlyByteBuf buf) {
            return new StunSyncPacket(buf.readInt(), buf.readLong());
        }

        /**
         * The lookup and the write are queued to the main thread; the packet is marked handled
         * immediately.
         */
        public static void handle(StunSyncPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                Minecraft mc = Minecraft.m_91087_();
                // If this value is null, the stun update is dropped with no retry.
                if (mc.f_91073_ == null) return;
                Entity entity = mc.f_91073_.m_6815_(pkt.entityId);
                // If the client has no entity with this id loaded, the update is discarded.
                if (entity == null) return;
                // Stores the end tick in the entity's persistent data under
                // ImpactEffectHandler.STUN_END_TICK_KEY, so client-side code can read it from
                // there.
                entity.getPersistentData().m_128356_(ImpactEffectHandler.STUN_END_TICK_KEY, pkt.stunEndTick);
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * The receiving player and the stunned target are separate, so any entity's stun end tick can
     * be reported to any player.
     */
    public static void sendStunToPlayer(ServerPlayer player, int targetEntityId, long stunEndTick) {
        CHANNEL.sendTo(new StunSyncPacket(targetEntityId, stunEndTick),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }
}
