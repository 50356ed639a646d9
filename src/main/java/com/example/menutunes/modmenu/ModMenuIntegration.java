/*
 * Builds the in-game settings screen that Mod Menu opens for MenuTunes. It has a header with
 * on/off and play-mode controls and a gap field, a scrollable track list, a now-playing strip, and
 * a bottom bar of bulk actions with an optional custom-track form. Every control writes straight
 * into the shared MenuTunesConfig instance and saves it, and playback changes go through
 * MusicPicker and the game's music manager. Layout is computed in init and refreshed by upd on
 * every frame, so list bounds and scroll limits follow the current track count. Rows are drawn
 * with the builtin and resource-pack ids first and custom tracks after, and mouseClicked maps
 * clicks back to rows in the same order, so the two must change together.
 */
package com.example.menutunes.modmenu;

import com.example.menutunes.BuiltinTracks;
import com.example.menutunes.MusicPicker;
import com.example.menutunes.ResourcePackTrackSync;
import com.example.menutunes.config.MenuTunesConfig;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.awt.FileDialog;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Mod Menu entry point with the MenuTunes config panel.
 * Hover highlights on all rows.
 */
public class ModMenuIntegration implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The factory receives the screen Mod Menu was showing, which becomes the parent that
        // onClose returns to.
        return ConfigScreen::new;
    }

    public static class ConfigScreen extends Screen {

        private final Screen parent;
        private final MenuTunesConfig config;

        /**
         * ROW is one list row's height in pixels, TOP the y where the list starts, and NP the
         * height of the now-playing strip under the list; the list hit tests compare or divide
         * against these.
         */
        static final int ROW = 20, TOP = 56, SD = 16, NP = 26;
        /**
         * Colors are packed ARGB ints, with the top byte as alpha, so PANEL, HOVER, BG and PGBG
         * blend with what lies beneath them.
         */
        static final int PANEL = 0xAA1A1A2E, ACCENT = 0xFFEC4141, GOLD = 0xFFFFD700,
                WHITE = 0xFFFFFFFF, GRAY = 0xFF666666, HOVER = 0x33252545;
        static final int BG = 0x66000000, PGBG = 0x442A2A3E;

        /**
         * scroll is the list offset in pixels, clamped by upd to 0..maxScroll; listEnd is the
         * list's bottom y, also recomputed in upd.
         */
        int scroll, maxScroll;
        int listEnd;
        /**
         * Scrollbar drag state: the mouse y and the scroll value at press time, so mouseDragged
         * moves relative to where the drag began.
         */
        boolean dragBar;
        double dragY;
        int dragScroll;
        /**
         * Counts down the upd calls during which list clicks are swallowed after a rebuild;
         * rebuild sets it to 10.
         */
        int rebuildTick;

        /**
         * Hit box of the NEXT label, written by renderNP each frame and read by mouseClicked; all
         * four are zero when nothing is playing.
         */
        int nextX, nextY, nextW, nextH;

        EditBox inpId, inpName, inpGap;
        String stMsg = "";
        /**
         * stUntil is the wall-clock millisecond after which stMsg is no longer drawn; showC
         * survives rebuild because it lives on the screen object, not on a widget.
         */
        long stUntil;
        boolean showC;

        /**
         * Builtin ids followed by resource-pack ids, captured once in the constructor; custom
         * tracks are read live from config instead.
         */
        final List<String> allIds;
        int btnY;
        /**
         * Equals btnY, or sits 24 pixels higher when the custom form is shown; listEnd is derived
         * from it.
         */
        int bottomBarY;

        public ConfigScreen(Screen parent) {
            super(Component.literal("MenuTunes"));
            this.parent = parent;
            this.config = MenuTunesConfig.getInstance();
            // Syncing first lets getDynamicTrackIds below see the current resource-pack tracks;
            // allIds is not refreshed while the screen stays open.
            ResourcePackTrackSync.ensureSynced();
            allIds = new ArrayList<>();
            for (BuiltinTracks.TrackInfo t : BuiltinTracks.ALL_TRACKS)
                allIds.add(t.id);
            allIds.addAll(ResourcePackTrackSync.getDynamicTrackIds(config));
        }

        /**
         * tr returns a plain translated string for mixing into literals, ct a translatable
         * component, and lt a literal one.
         */
        static String tr(String k) { return I18n.get(k, ""); }
        static Component ct(String k) { return Component.translatable(k); }
        static Component lt(String s) { return Component.literal(s); }

        @Override
        protected void init() {
            super.init();
            // cx centers the header controls; rr is the right edge of the content area, 16 pixels
            // in from the screen edge.
            int cx = width / 2, rr = width - 16;
            btnY = height - 24;

            // Toggling flips the flag, relabels this same button and saves at once, so no rebuild
            // is needed.
            addBtn(Button.builder(lt(config.enabled ? "ON" : "OFF"), b -> {
                config.enabled = !config.enabled;
                b.setMessage(lt(config.enabled ? "ON" : "OFF"));
                config.save();
            }).bounds(cx - 44, 6, 88, 16).build());

            addBtn(CycleButton.builder(m -> lt(switch (m) {
                case RANDOM -> tr("menutunes.mode.random");
                case SEQUENTIAL -> tr("menutunes.mode.sequential");
                case SINGLE -> tr("menutunes.mode.single");
            }), config.playMode)
                    .withValues(MenuTunesConfig.PlayMode.values())
                    .create(cx - 52, 26, 104, 16, ct("menutunes.mode"), (b, m) -> {
                        // A mode change clears both picker states so the new mode starts fresh,
                        // stops the current song and asks MusicPicker for the next one before
                        // saving.
                        config.playMode = m;
                        MusicPicker.resetShuffleBag();
                        MusicPicker.resetSequential();
                        if (minecraft != null) minecraft.getMusicManager().stopPlaying();
                        MusicPicker.skipToNext(config);
                        config.save();
                    }));

            inpGap = new EditBox(font, cx + 90, 27, 28, 14, ct("menutunes.gap"));
            inpGap.setHint(lt("s"));
            inpGap.setValue(String.valueOf(config.gapSec));
            // Every keystroke is parsed, and only whole numbers from 1 to 600 are stored and
            // saved; input such as "0", "abc" or an empty box leaves the previous gap in place
            // without a message.
            inpGap.setResponder(v -> {
                try { int g = Integer.parseInt(v.trim());
                    if (g >= 1 && g <= 600) { config.gapSec = g; config.save(); }
                } catch (Exception ignored) {}
            });
            addRenderableWidget(inpGap);

            addBtn(Button.builder(ct("menutunes.all"), b -> {
                // Enables every listed id plus each custom id not already present, with no
                // duplicates; for example, 20 list ids and 2 custom tracks give 22 enabled
                // entries.
                config.enabledTracks = new ArrayList<>(allIds);
                for (MenuTunesConfig.CustomTrack ct : config.customTracks) if (!config.enabledTracks.contains(ct.id)) config.enabledTracks.add(ct.id);
                config.save();
            })
                    .bounds(16, btnY, 40, 16).build());
            addBtn(Button.builder(ct("menutunes.none"), b -> { config.enabledTracks = new ArrayList<>(); config.save(); })
                    .bounds(60, btnY, 40, 16).build());

            // Restores default values, replaces the enabled set with the builtin defaults and
            // drops all custom tracks, then rebuilds so the header widgets show the new values.
            addBtn(Button.builder(ct("menutunes.reset"), b -> {
                config.enabled = true; config.playMode = MenuTunesConfig.PlayMode.RANDOM;
                config.volume = 80; config.gapSec = 30;
                config.enabledTracks = new ArrayList<>(BuiltinTracks.getDefaultEnabled());
                config.customTracks = new ArrayList<>(); config.save(); rebuild();
            }).bounds(104, btnY, 56, 16).build());

            int doneW = 48, doneX = rr - doneW;
            // Works out to 164: the three buttons' widths plus their 4-pixel gaps, starting from x
            // 16.
            int toggleX = 16 + 40 + 4 + 40 + 4 + 56 + 4; // after RESET
            addBtn(Button.builder(lt(showC ? "▼" : "＋"), b -> { showC = !showC; rebuild(); })
                    .bounds(toggleX, btnY, 20, 16).build());

            // When the custom section is open, the bottom bar moves up to make room for the form row
            bottomBarY = btnY;
            // fw is the space left between the toggle and DONE. Above 250 pixels the boxes get
            // fixed widths; otherwise they get 38% and 34% of it. For example, width 427 gives rr
            // 411 and doneX 363, so fw = 363 - 188 - 4 = 171, iw = 64 and nw = 58.
            if (showC) {
                int fw = doneX - (toggleX + 20 + 4) - 4;
                int iw = fw > 250 ? 100 : fw * 38 / 100;
                int nw = fw > 250 ? 90 : fw * 34 / 100;
                bottomBarY = btnY - 24;
                int formY = bottomBarY + 5;
                int ix = toggleX + 4; // form row sits above the bottom bar

                inpId = new EditBox(font, ix, formY + 1, iw, 14, ct("menutunes.sound_id"));
                inpId.setHint(ct("menutunes.hint_sound_id")); addRenderableWidget(inpId);
                inpName = new EditBox(font, ix + iw + 4, formY + 1, nw, 14, ct("menutunes.display_name"));
                inpName.setHint(ct("menutunes.hint_name")); addRenderableWidget(inpName);
                // The folder button occupies bx..bx+18 and the add button starts 22 pixels after
                // bx.
                int bx = ix + iw + nw + 8;

                addBtn(Button.builder(lt("📁"), b -> browseOgg()).bounds(bx, formY, 18, 16).build());
                addBtn(Button.builder(ct("menutunes.add_custom"), b -> {
                    String id = inpId.getValue().trim(), nm = inpName.getValue().trim();
                    // Both fields must be non-empty and the id must parse as an Identifier;
                    // otherwise the click does nothing and the inputs keep their text.
                    if (!id.isEmpty() && !nm.isEmpty() && Identifier.tryParse(id) != null) {
                        config.customTracks.add(new MenuTunesConfig.CustomTrack(id, nm));
                        // The enabled list gains the id only once, even if the same id is added
                        // again.
                        if (!config.enabledTracks.contains(id)) config.enabledTracks.add(id);
                        config.save(); inpId.setValue(""); inpName.setValue("");
                        st("Added: " + nm); rebuild();
                    }
                }).bounds(bx + 22, formY, 32, 16).build());
            }

            addBtn(Button.builder(ct("menutunes.done"), b -> onClose()).bounds(doneX, btnY, doneW, 16).build());
            // Recomputes listEnd and the scroll limits for the new bottomBarY before the first
            // frame is drawn.
            upd();
        }

        void addBtn(AbstractWidget w) { addRenderableWidget(w); }

        /**
         * The native file dialog runs on a separate thread, so its blocking wait does not stall
         * the game thread.
         */
        void browseOgg() {
            runAwt(() -> {
                FileDialog fd = new FileDialog((Frame) null, tr("menutunes.select_ogg"), FileDialog.LOAD);
                fd.setFilenameFilter((d, n) -> n.toLowerCase().endsWith(".ogg"));
                fd.setVisible(true);
                String f = fd.getFile(), d = fd.getDirectory();
                // Both values are null when the dialog is cancelled.
                if (f == null || d == null) return;
                try {
                    Path src = Path.of(d, f);
                    Path customsDir = FabricLoader.getInstance().getConfigDir().resolve("menutunes").resolve("sounds");
                    Files.createDirectories(customsDir);
                    // Characters other than letters, digits, dot, underscore and dash become
                    // underscores, then the name is lowercased, so "My Song!.ogg" becomes
                    // "my_song_.ogg"; a file already stored under that name is overwritten.
                    String safeName = f.replaceAll("[^a-zA-Z0-9._-]", "_").toLowerCase();
                    Path dest = customsDir.resolve(safeName);
                    Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);

                    // Generate a track ID from the filename
                    String trackId = "menutunes:custom_" + safeName.replace(".ogg", "");
                    // For "My Song!.ogg" the id becomes "menutunes:custom_my_song_" and the
                    // display name "My Song!", which is taken from the raw file name.
                    String displayName = f.replace(".ogg", "").replace("_", " ");

                    // The track lists change on the game's thread, which draws them every frame
                    Minecraft.getInstance().execute(() -> {
                        // Storing the copied file's absolute path is what makes renderRows label
                        // and iconify this track as an OGG file.
                        config.customTracks.add(new MenuTunesConfig.CustomTrack(trackId, displayName, dest.toAbsolutePath().toString()));
                        if (!config.enabledTracks.contains(trackId)) config.enabledTracks.add(trackId);
                        config.save();

                        st("Added OGG: " + displayName);
                    });
                } catch (Exception ex) { st("Failed: " + ex.getMessage()); }
            });
        }
        /**
         * Runs r on a new plain thread and returns at once.
         */
        void runAwt(Runnable r) { new Thread(() -> r.run()).start(); }
        /**
         * Widgets are dropped and recreated from config, so text typed into the sound-id and name
         * boxes is lost. rebuildTick then blocks list clicks for the next ten upd calls.
         */
        void rebuild() { clearWidgets(); init(); rebuildTick = 10; }

        /**
         * Called from init and on every frame. For example, height 240 without the form gives btnY
         * 216 and listEnd = 216 - 26 - 6 = 184, a 128-pixel list; 30 tracks need 600 pixels, so
         * maxScroll is 472. Clamping keeps scroll valid after tracks are removed.
         */
        void upd() {
            if (rebuildTick > 0) rebuildTick--;
            listEnd = bottomBarY - NP - 6;
            int t = allIds.size() + config.customTracks.size();
            maxScroll = Math.max(0, t * ROW - (listEnd - TOP));
            scroll = Math.max(0, Math.min(scroll, maxScroll));
        }

        /**
         * Enables the track if needed, marks it selected, stops the current music and asks
         * MusicPicker to start playing at once; the status line shows the resolved name.
         */
        void playNow(String tid) {
            if (!config.enabledTracks.contains(tid)) config.enabledTracks.add(tid);
            config.selectedTrack = tid; config.save();
            if (minecraft != null) minecraft.getMusicManager().stopPlaying();
            MusicPicker.requestImmediatePlay();
            st("Now playing: " + nm(tid));
        }

        /**
         * Resolves a name in this order: builtin table, resource-pack names, custom tracks, and
         * finally the raw id.
         */
        String nm(String id) {
            BuiltinTracks.TrackInfo ti = BuiltinTracks.findById(id);
            if (ti != null) return ti.displayName;
            // Check resource pack tracks
            String rp = ResourcePackTrackSync.getDisplayName(config, id);
            if (rp != null) return rp;
            for (MenuTunesConfig.CustomTrack ct : config.customTracks) if (ct.id.equals(id)) return ct.displayName;
            return id;
        }

        /** Look up the item atlas sprite for a music disc, or null if unavailable. */
        private static net.minecraft.client.renderer.texture.TextureAtlasSprite getDiscSprite(String itemName) {
            // Any failure during the lookup, including a missing atlas, yields null so the caller
            // can fall back.
            try {
                Identifier spriteId = Identifier.fromNamespaceAndPath(
                        "minecraft", "item/" + itemName);
                return Minecraft.getInstance().getAtlasManager()
                        .getAtlasOrThrow(Identifier.withDefaultNamespace("items"))
                        .getSprite(spriteId);
            } catch (Exception e) { return null; }
        }

        /** Render a vanilla music disc icon. */
        void drawDisc(GuiGraphicsExtractor g, int x, int y, net.minecraft.world.item.Item item) {
            var key = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
            var sprite = key != null ? getDiscSprite(key.getPath()) : null;
            // Unknown items fall back to the music_disc_13 sprite; if that is also unavailable,
            // nothing is drawn.
            if (sprite == null) sprite = getDiscSprite("music_disc_13");
            if (sprite != null) {
                g.blitSprite(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, sprite, x, y, 16, 16);
            }
        }

        /** Pick the best disc item from a release group author name. */
        private static net.minecraft.world.item.Item discItem(BuiltinTracks.TrackInfo ti) {
            // Tests substrings of the author text in order, so more specific strings must come
            // first: "1.21.6" is checked before "1.21", which would also match it. Null info or no
            // match gives disc 13.
            if (ti == null) return net.minecraft.world.item.Items.MUSIC_DISC_13;
            String a = ti.author;
            if (a.contains("26.2")) return net.minecraft.world.item.Items.MUSIC_DISC_CREATOR_MUSIC_BOX;
            if (a.contains("1.21.6")) return net.minecraft.world.item.Items.MUSIC_DISC_PRECIPICE;
            if (a.contains("1.21")) return net.minecraft.world.item.Items.MUSIC_DISC_CREATOR;
            if (a.contains("1.20")) return net.minecraft.world.item.Items.MUSIC_DISC_RELIC;
            if (a.contains("1.19")) return net.minecraft.world.item.Items.MUSIC_DISC_5;
            if (a.contains("1.18")) return net.minecraft.world.item.Items.MUSIC_DISC_OTHERSIDE;
            if (a.contains("1.16")) return net.minecraft.world.item.Items.MUSIC_DISC_PIGSTEP;
            if (a.contains("1.13")) return net.minecraft.world.item.Items.MUSIC_DISC_WARD;
            if (a.contains("1.0")) return net.minecraft.world.item.Items.MUSIC_DISC_CHIRP;
            return net.minecraft.world.item.Items.MUSIC_DISC_13;
        }
        /**
         * Shows a message for 2.5 seconds; a newer call replaces it and restarts the timer.
         */
        void st(String m) { stMsg = m; stUntil = System.currentTimeMillis() + 2500; }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
            // Running upd each frame keeps maxScroll right when a track is added by the file
            // dialog's queued task, which does not rebuild.
            upd();
            int rr = width - 16, cx = width / 2, r2 = rr - 20;

            super.extractRenderState(g, mx, my, dt);

            g.text(font, ct("menutunes.enabled"), cx - 78, 11, WHITE);
            g.text(font, ct("menutunes.mode"), cx - 84, 31, WHITE);
            g.text(font, lt(tr("menutunes.tracks") + " (" + (allIds.size() + config.customTracks.size()) + ")"), 18, 46, GRAY);
            g.fill(15, TOP - 1, rr + 1, listEnd + 1, PANEL);
            int gapLblX = cx + 90 - font.width(ct("menutunes.gap")) - 4;
            g.text(font, ct("menutunes.gap"), gapLblX, 31, GRAY);
            g.fill(16, TOP, rr, listEnd, BG);
            // The scissor clips rows scrolled above TOP or below listEnd, so they never spill over
            // the header or the now-playing strip.
            g.enableScissor(16, TOP, rr, listEnd);
            renderRows(g, mx, my, rr - r2);
            g.disableScissor();

            // Thumb height is proportional to the visible share of the list, with a minimum of 20
            // pixels. For example, lh 128 and maxScroll 472 give th = max(20, 128/600*128) = 27,
            // and at scroll 236 the thumb top is TOP + 0.5 * 101 = TOP + 50.
            if (maxScroll > 0) {
                int lh = listEnd - TOP;
                int th = Math.max(20, (int)((float)lh / (maxScroll + lh) * lh));
                int ty = TOP + (int)((float)scroll / maxScroll * (lh - th));
                g.fill(rr - 8, TOP, rr - 2, listEnd, PGBG);
                g.fill(rr - 8, ty, rr - 2, ty + th, ACCENT);
            }

            renderSt(g);
            renderNP(g, mx, my);
        }

        void renderRows(GuiGraphicsExtractor g, int mx, int my, int pw) {
            // Row i's top is TOP + i*ROW - scroll; rows outside the list are still drawn but are
            // clipped by the scissor.
            int y = TOP - scroll;
            for (int i = 0; i < allIds.size(); i++) {
                String id = allIds.get(i); int ry = y + i * ROW;
                boolean on = config.enabledTracks.contains(id);
                // The hover band for these rows ends 12 pixels before the content edge, short of
                // the scrollbar.
                boolean hov = mx > 16 && mx < width - 16 - 12 && my > ry && my < ry + ROW;
                if (hov) g.fill(16, ry, width - 16 - 12, ry + ROW, HOVER);
                // Draw music disc icon
                BuiltinTracks.TrackInfo ti = BuiltinTracks.findById(id);
                // The playing track is drawn in gold, enabled tracks in white and disabled ones in
                // gray.
                boolean cur = Objects.equals(id, String.valueOf(MusicPicker.getDisplayPicked()));
                drawDisc(g, 16, ry + 2, discItem(ti));
                // Play button OVERLAP on hover (transparent over icon)
                if (hov) g.text(font, lt("▶"), 34, ry + 2, 0xFF44FF44);
                String n = nm(id); int nx = 16 + 26;
                g.text(font, lt(n), nx, ry + 2, cur ? GOLD : on ? WHITE : GRAY);
                if (ti != null) g.text(font, lt(ti.author), width - 16 - 18 - font.width(ti.author), ry + 2, GRAY);
            }
            for (int i = 0; i < config.customTracks.size(); i++) {
                MenuTunesConfig.CustomTrack ct = config.customTracks.get(i);
                // Custom rows follow directly after the last allIds row, matching the index
                // mapping in mouseClicked.
                int ry = y + allIds.size() * ROW + i * ROW;
                boolean on = config.enabledTracks.contains(ct.id);
                boolean hov = mx > 16 && mx < width - 16 - 24 && my > ry && my < ry + ROW;
                if (hov) g.fill(16, ry, width - 16 - 24, ry + ROW, HOVER);
                // Custom disc icon — Wait for OGG files, 13 for other custom tracks
                drawDisc(g, 16, ry + 2, ct.filePath != null && !ct.filePath.isEmpty()
                    ? net.minecraft.world.item.Items.MUSIC_DISC_WAIT
                    : net.minecraft.world.item.Items.MUSIC_DISC_13);
                boolean cur = Objects.equals(ct.id, String.valueOf(MusicPicker.getDisplayPicked()));
                g.text(font, lt(ct.displayName), 42, ry + 2, cur ? GOLD : on ? WHITE : GRAY);
                // Tracks with a file path are labelled as OGG files; the rest use the translated
                // custom-source label.
                String srcLabel = ct.filePath != null && !ct.filePath.isEmpty() ? "OGG File" : tr("menutunes.source.custom");
                g.text(font, lt(srcLabel),
                        width - 16 - 40 - font.width(srcLabel), ry + 2, GRAY);
                // The × sits inside the width-50..width-26 zone that mouseClicked treats as
                // remove.
                if (hov) g.text(font, lt("×"), width - 16 - 28, ry + 2, 0xFFFF5555);
            }
        }

        void renderNP(GuiGraphicsExtractor g, int mx, int my) {
            // The strip sits just below listEnd, so it moves up with the list when the custom form
            // is open.
            int ny = listEnd + 2, rr = width - 16;
            g.fill(15, ny - 1, rr + 1, ny + NP + 1, PANEL);
            Identifier lp = MusicPicker.getDisplayPicked();
            // Zeroing the NEXT box when nothing is playing makes the nextX > 0 test in
            // mouseClicked fail.
            if (lp != null) {
                // Show resource pack subtitle name if available, otherwise track name
                String activeName = ResourcePackTrackSync.getActiveDisplayName(config, lp.toString());
                String s = "♪ " + (activeName != null ? activeName : nm(lp.toString()));
                int w = font.width(s);
                int dur = MusicPicker.getDisplayDurationSec();
                long elapsedMs = System.currentTimeMillis() - MusicPicker.getDisplayStartTime();
                // Elapsed time comes from the wall clock since MusicPicker's recorded start; for
                // example, 125 seconds prints as "2:05".
                int e = (int)(elapsedMs / 1000);
                String t = String.format("%d:%02d / %d:%02d", e/60, e%60, dur/60, dur%60);
                int tw = font.width(t);
                // NEXT label sits just left of the time display
                String nextLabel = tr("menutunes.next");
                int nw = font.width(nextLabel);
                // The box is stored in fields so mouseClicked can hit-test the label without
                // recomputing the layout.
                nextX = rr - 8 - tw - nw - 4; nextY = ny + 1; nextW = nw + 4; nextH = 12;

                boolean nh = mx >= nextX && mx < nextX + nextW && my >= nextY && my < nextY + nextH;

                // Names wider than the space before NEXT are cut to 8 pixels less than that space,
                // with "..." appended so the suffix fits.
                int maxNameW = nextX - 16 - 10;
                if (w > maxNameW) s = font.plainSubstrByWidth(s, maxNameW - 8) + "...";
                g.text(font, lt(s), 20, ny + 2, 0xFF44FF44);
                g.text(font, lt(nextLabel), nextX + 2, ny + 3, nh ? GOLD : GRAY);
                g.text(font, lt(t), rr - tw - 4, ny + 2, WHITE);
                // Progress is clamped to 1, so the bar stays full once the expected duration has
                // passed; the bar runs from x 20 to 4 pixels before rr.
                float realProg = Math.min(1f, (float) elapsedMs / (dur * 1000));
                int bw = rr - 16 - 8;
                g.fill(20, ny + NP - 6, 20 + bw, ny + NP - 2, PGBG);
                g.fill(20, ny + NP - 6, 20 + Math.max(0, Math.min(bw, (int)(bw * realProg))), ny + NP - 2, 0xFF44FF44);
            } else { nextY = 0; nextX = 0; nextH = 0; nextW = 0; g.text(font, lt(tr("menutunes.nothing_playing")), 20, ny + 7, GRAY); }
        }

        void renderSt(GuiGraphicsExtractor g) {
            // Drawing stops once the timeout passes, but the text stays in stMsg until it is
            // replaced.
            if (stMsg.isEmpty() || System.currentTimeMillis() > stUntil) return;
            // The box is centered and drawn 12 pixels above the list's bottom edge, over the last
            // visible rows.
            int cx = width / 2, w = font.width(stMsg), sy = listEnd - 12;
            g.fill(cx - w / 2 - 6, sy, cx + w / 2 + 6, sy + 12, 0xCC1A1A2E); g.text(font, lt(stMsg), cx - w / 2, sy + 2, WHITE);
        }

        @Override public boolean mouseClicked(MouseButtonEvent e, boolean d) {
                    double mx = e.x(), my = e.y();
            // Widgets get the first claim, then NEXT, then the scrollbar, then the list rows; the
            // order matters because the scrollbar lies on top of the rows.
            if (super.mouseClicked(e, d)) return true;
            if (nextX > 0 && mx >= nextX && mx < nextX + nextW && my >= nextY && my < nextY + nextH) {
                // In SINGLE mode NEXT stops the music and requests an immediate play instead of
                // calling skipToNext.
                if (config.playMode == MenuTunesConfig.PlayMode.SINGLE) {
                    if (minecraft != null) minecraft.getMusicManager().stopPlaying();
                    MusicPicker.requestImmediatePlay();
                } else MusicPicker.skipToNext(config);
                return true;
            }
            // Scrollbar lies inside the list area, so it must be checked first
            if (maxScroll > 0 && mx > width - 16 - 10 && mx < width - 16 - 2 && my > TOP && my < listEnd) {
                // Records the press point and the scroll value so dragging moves relative to them.
                dragBar = true; dragY = my; dragScroll = scroll; return true;
            }
            if (mx > 16 && mx < width - 16 && my > TOP && my < listEnd) {
                // For example, a click at y 100 with scroll 40 gives (100 - 56 + 40) / 20 = 4, the
                // fifth row.
                int idx = ((int)my - TOP + scroll) / ROW, tot = allIds.size() + config.customTracks.size();
                if (idx >= 0 && idx < tot) {
                    // During the post-rebuild cooldown, clicks on a row are consumed but ignored.
                    if (rebuildTick > 0) return true;

                    // Play button area (x=18 to x=34 on hover)
                    if (idx < allIds.size() && (d || (mx > 18 && mx < 34))) {
                        // On allIds rows, d being true plays from anywhere on the row; otherwise
                        // only the x 18..34 strip plays.
                        playNow(allIds.get(idx)); return true;
                    }

                    // A click in this zone on a custom row removes the track and its enabled
                    // entry, then rebuilds; the click is consumed even when ci is out of range.
                    if (idx >= allIds.size() && mx > width - 16 - 34 && mx < width - 16 - 10) {
                        int ci = idx - allIds.size();
                        if (ci < config.customTracks.size()) {
                            String rmId = config.customTracks.get(ci).id;
                            config.customTracks.remove(ci); config.enabledTracks.remove(rmId);
                            config.save(); rebuild();
                        }
                        return true;
                    }
                    // Any other click with d false toggles the row's enabled state, and in SINGLE
                    // mode enabling a row also makes it the selected track; with d true, custom
                    // rows outside the remove zone do nothing.
                    if (!d) {
                        String id = idx < allIds.size() ? allIds.get(idx) :
                                idx - allIds.size() < config.customTracks.size() ? config.customTracks.get(idx - allIds.size()).id : null;
                        if (id != null) {
                            if (config.enabledTracks.contains(id)) config.enabledTracks.remove(id);
                            else config.enabledTracks.add(id);
                            if (config.playMode == MenuTunesConfig.PlayMode.SINGLE && config.enabledTracks.contains(id))
                                config.selectedTrack = id;
                            config.save();
                        }
                    }
                }
                // Every click inside the list area is consumed, even one below the last row.
                return true;
            }
            return false;
        }

        /**
         * Releasing any mouse button ends a scrollbar drag.
         */
        @Override public boolean mouseReleased(MouseButtonEvent e) { dragBar = false; return super.mouseReleased(e); }
        @Override public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
            // Maps drag distance to scroll linearly over the list height; for example, moving 64
            // pixels on a 128-pixel list with maxScroll 472 adds 236.
            if (dragBar && maxScroll > 0) { scroll = Math.max(0, Math.min(maxScroll, (int)(dragScroll + (e.y() - dragY) / (listEnd - TOP) * maxScroll))); return true; }
            return super.mouseDragged(e, dx, dy);
        }
        @Override public boolean mouseScrolled(double mx, double my, double hx, double vy) {
            if (mx > 16 && mx < width - 16 && my > TOP && my < listEnd) {
                // One wheel notch moves three rows, so vy 1 scrolls up 60 pixels, clamped to
                // 0..maxScroll.
                scroll = Math.max(0, Math.min(maxScroll, scroll - (int)(vy * ROW * 3))); return true;
            }
            return super.mouseScrolled(mx, my, hx, vy);
        }
        /**
         * Returns to the screen that opened this one.
         */
        @Override public void onClose() { if (minecraft != null) minecraft.setScreenAndShow(parent); }
        /**
         * The game is not paused while this screen is open.
         */
        @Override public boolean isPauseScreen() { return false; }
    }
}
