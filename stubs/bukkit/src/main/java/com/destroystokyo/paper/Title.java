// Stand-in for Paper's com.destroystokyo.paper.Title: a title and subtitle of chat components with
// fade-in, stay and fade-out times in ticks.
package com.destroystokyo.paper;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

public final class Title {
    public static final int DEFAULT_FADE_IN = 20;
    public static final int DEFAULT_STAY = 200;
    public static final int DEFAULT_FADE_OUT = 20;

    private final BaseComponent[] title;
    private final BaseComponent[] subtitle;
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;

    public Title(BaseComponent title) {
        this(new BaseComponent[] {title});
    }

    public Title(BaseComponent[] title) {
        this(title, null);
    }

    public Title(String title) {
        this(title, null);
    }

    public Title(BaseComponent title, BaseComponent subtitle) {
        this(new BaseComponent[] {title}, subtitle == null ? null : new BaseComponent[] {subtitle});
    }

    public Title(BaseComponent[] title, BaseComponent[] subtitle) {
        this(title, subtitle, DEFAULT_FADE_IN, DEFAULT_STAY, DEFAULT_FADE_OUT);
    }

    public Title(String title, String subtitle) {
        this(title, subtitle, DEFAULT_FADE_IN, DEFAULT_STAY, DEFAULT_FADE_OUT);
    }

    public Title(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        this(TextComponent.fromLegacyText(title), subtitle == null ? null : TextComponent.fromLegacyText(subtitle), fadeIn, stay, fadeOut);
    }

    public Title(BaseComponent[] title, BaseComponent[] subtitle, int fadeIn, int stay, int fadeOut) {
        if (title == null) {
            throw new NullPointerException("title");
        }
        if (fadeIn < 0 || stay < 0 || fadeOut < 0) {
            throw new IllegalArgumentException("Negative title time");
        }
        this.title = title;
        this.subtitle = subtitle;
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
    }

    public BaseComponent[] getTitle() {
        return title;
    }

    public BaseComponent[] getSubtitle() {
        return subtitle;
    }

    public int getFadeIn() {
        return fadeIn;
    }

    public int getStay() {
        return stay;
    }

    public int getFadeOut() {
        return fadeOut;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private BaseComponent[] title;
        private BaseComponent[] subtitle;
        private int fadeIn = DEFAULT_FADE_IN;
        private int stay = DEFAULT_STAY;
        private int fadeOut = DEFAULT_FADE_OUT;

        public Builder title(BaseComponent title) {
            return title(new BaseComponent[] {title});
        }

        public Builder title(BaseComponent... title) {
            this.title = title;
            return this;
        }

        public Builder title(String title) {
            return title(TextComponent.fromLegacyText(title));
        }

        public Builder subtitle(BaseComponent subtitle) {
            return subtitle(subtitle == null ? null : new BaseComponent[] {subtitle});
        }

        public Builder subtitle(BaseComponent... subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder subtitle(String subtitle) {
            return subtitle(subtitle == null ? null : TextComponent.fromLegacyText(subtitle));
        }

        public Builder fadeIn(int fadeIn) {
            this.fadeIn = fadeIn;
            return this;
        }

        public Builder stay(int stay) {
            this.stay = stay;
            return this;
        }

        public Builder fadeOut(int fadeOut) {
            this.fadeOut = fadeOut;
            return this;
        }

        public Title build() {
            if (title == null) {
                throw new IllegalStateException("Title not specified");
            }
            return new Title(title, subtitle, fadeIn, stay, fadeOut);
        }
    }
}
