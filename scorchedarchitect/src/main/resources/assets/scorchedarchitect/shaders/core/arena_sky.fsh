#version 150

// The arena sky: a night field, the Sovereign storm over it until peace comes, and the black
// hole behind the aperture as the abyss opens. SkyBake 2 bakes the storm panorama, 1 the
// reflection sky (both as equirectangular maps), 0 draws the visible sky behind the world.

uniform sampler2D SceneColor;
uniform sampler2D DepthSampler;
uniform sampler2D HandDepth;
uniform sampler2D Storm;
uniform sampler2D Wisps;
uniform sampler2D Nebula;
uniform sampler2D HoleA;
uniform sampler2D HoleB;

layout(std140) uniform ArchitectUniforms {
    mat4 ModelViewMat;
    mat4 ProjMat;
    vec4 ColorModulator;
    mat4 InverseProjection;
    mat3 CameraRotation;
    vec4 Aperture;
    float SceneMode;
    float StormReady;
    float Time;
    float Peace;
    float Abyss;
    float SkyBake;
};

in vec2 texCoord;

out vec4 fragColor;

const float PI=3.14159265358979;

vec2 spherical(vec3 ray){
    return vec2(atan(ray.z,ray.x)/(2.0*PI)+0.5,acos(clamp(ray.y,-1.0,1.0))/PI);
}

float hash3(vec3 p){
    p=fract(p*0.3183099+0.1);
    p*=17.0;
    return fract(p.x*p.y*p.z*(p.x+p.y+p.z));
}

float noise3(vec3 p){
    vec3 i=floor(p);
    vec3 f=fract(p);
    f=f*f*(3.0-2.0*f);
    return mix(mix(mix(hash3(i),hash3(i+vec3(1.0,0.0,0.0)),f.x),
                   mix(hash3(i+vec3(0.0,1.0,0.0)),hash3(i+vec3(1.0,1.0,0.0)),f.x),f.y),
               mix(mix(hash3(i+vec3(0.0,0.0,1.0)),hash3(i+vec3(1.0,0.0,1.0)),f.x),
                   mix(hash3(i+vec3(0.0,1.0,1.0)),hash3(i+vec3(1.0,1.0,1.0)),f.x),f.y),f.z);
}

float clouds3(vec3 p){
    float sum=0.0,amplitude=0.5;
    for(int i=0;i<4;i++){ sum+=amplitude*noise3(p); p*=2.03; amplitude*=0.5; }
    return sum;
}

vec3 turnY(vec3 v,float angle){
    float c=cos(angle),s=sin(angle);
    return vec3(c*v.x-s*v.z,v.y,s*v.x+c*v.z);
}

// Stars: one cell in a few hundred holds a star, twinkling slowly.
vec3 night(vec3 ray){
    vec3 cell=floor(ray*180.0);
    float star=step(0.996,hash3(cell));
    float twinkle=0.6+0.4*sin(Time*0.05+hash3(cell+7.0)*6.28);
    return vec3(0.004,0.005,0.012)+star*twinkle*vec3(0.9,0.92,1.0);
}

float cloud(vec3 ray){
    return clouds3(turnY(ray,Time*0.00005)*3.0+vec3(0.0,Time*0.0004,0.0));
}

// How much storm covers this direction: thick near the horizon, thinner overhead.
float stormField(vec3 ray){
    float band=1.0-smoothstep(0.1,0.9,abs(ray.y));
    return clamp(band*0.7+cloud(ray)*0.6,0.0,1.0);
}

// The storm's own colour when no baked panorama exists yet.
vec3 stormSource(vec3 ray){
    float c=cloud(ray*1.7);
    return mix(vec3(0.08,0.02,0.01),vec3(0.85,0.32,0.08),c*c);
}

// x: swirl angle into the hole frames, y: weight inside the aperture (0 outside).
vec2 vortex(vec3 ray,vec4 aperture){
    vec3 toward=normalize(aperture.xyz);
    float angle=acos(clamp(dot(ray,toward),-1.0,1.0));
    float radius=max(aperture.w,0.001)/200.0;
    return vec2(angle/radius,1.0-smoothstep(radius*0.6,radius,angle));
}

vec3 worldSurface(vec2 uv){
    if(SkyBake>0.5){
        // Bakes cover the whole sphere: u is the longitude, v the polar angle.
        float longitude=(uv.x-0.5)*2.0*PI,polar=uv.y*PI;
        return vec3(cos(longitude)*sin(polar),cos(polar),sin(longitude)*sin(polar));
    }
    vec4 view=InverseProjection*vec4(uv*2.0-1.0,1.0,1.0);
    return normalize(CameraRotation*(view.xyz/view.w));
}

void main(){
    if(SkyBake<0.5){
        float depth=min(texture(DepthSampler,texCoord).r,texture(HandDepth,texCoord).r);
        // The world and the hand stay in front of the sky.
        if(depth<1.0){ fragColor=texture(SceneColor,texCoord); return; }
    }
    vec3 ray=worldSurface(texCoord);
    vec2 uv=spherical(ray);
    float peace=clamp(Peace,0.0,1.0);
    vec3 color=night(ray)+texture(Nebula,uv).rgb*0.35*peace;
    vec3 field=StormReady>0.5?texture(Storm,uv).rgb:stormSource(ray);
    color=mix(color,field,(1.0-peace)*stormField(ray));
    vec2 hole=vortex(ray,Aperture);
    if(Abyss>0.0&&hole.y>0.0){
        vec2 swirl=vec2(fract(hole.x*0.5+Time*0.002),clamp(hole.x,0.0,1.0));
        vec3 frames=mix(texture(HoleA,swirl).rgb,texture(HoleB,swirl).rgb,fract(Time/50.0));
        color=mix(color,frames,hole.y*clamp(Abyss*4.0,0.0,1.0));
    }
    fragColor=vec4(color,1.0);
}
