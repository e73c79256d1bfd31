/* Stand-in for the vendor's native ASAS speech engine: the functions the JNI bridge calls. */
#define MAX_WORDS 64
#define EP_NONE 0
#define EP_UTT_BEGIN 1
#define EP_UTT_END 2

struct asas_grade {
    int words;
    int teacher_bounds[MAX_WORDS + 1];
    int student_bounds[MAX_WORDS + 1]; /* from head */
    int head, tail;
    int total;
};

int asas_read_audio(const char *path, short **samples);
int asas_init(const char *const paths[6]);
const char *asas_version(void);
double asas_process_id(void);
int asas_load_teacher(const char *path);
const short *asas_teacher(int *n);
int asas_analyze_teacher(double *stop_time);
int asas_grade(const short *student, int n, struct asas_grade *out);
void asas_init_end_pointer(int level, int max_silent_samples);
int asas_end_pointer_tag(const short *s, int n);
