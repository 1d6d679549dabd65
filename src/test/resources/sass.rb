# A small stand-in for Liferay's main.rb and the Sass engine that it needs: the css in $content
# with each @import "name"; replaced by the _name.scss found first in load_paths.
module Sass
  class Engine
    attr_reader :options, :dependencies

    def initialize(content, options)
      @content = content
      @options = options
      @dependencies = []
    end

    def render
      @content.gsub(/@import "([^"]+)";/) do
        name = $1
        file = @options[:load_paths].map { |dir| File.join(dir, "_#{name}.scss") }.find { |f| File.exist?(f) }
        @dependencies << Engine.new(File.read(file), :filename => file)
        File.read(file)
      end
    end
  end
end

load_paths = [$cssThemePath]

engine = Sass::Engine.new($content, { :filename => $cssRealPath, :load_paths => load_paths })

$out.println engine.render
