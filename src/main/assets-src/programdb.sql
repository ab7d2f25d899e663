-- Regenerate: rm -f src/main/assets/programdb && sqlite3 src/main/assets/programdb < src/main/assets-src/programdb.sql
--
-- Content catalog read by data/Database.kt. Each language has library{sfx} and item{sfx}
-- (sfx from Prefs.tableSuffix: "", _ar, _cns, _jp, _ru, _th). lib_stat 1 = premium. Item ids are
-- lib_id * 100 + n, so they are unique across libraries and name the voice clips
-- (assets/<folder>/<folder><item_id>.mp3).
-- The other language tables repeat the English texts.

BEGIN TRANSACTION;

CREATE TABLE library (lib_id INTEGER PRIMARY KEY, lib_stat INTEGER NOT NULL DEFAULT 0, lib_name TEXT, lib_des TEXT);
CREATE TABLE item (item_id INTEGER PRIMARY KEY, lib_id INTEGER NOT NULL, item_name TEXT, item_issue TEXT, item_positive TEXT);

INSERT INTO library VALUES (1, 0, 'Allergies', 'Sensitivities and reactions to the world around you.');
INSERT INTO library VALUES (2, 0, 'Bladder', 'Letting go of what is no longer needed, with ease.');
INSERT INTO library VALUES (3, 0, 'Circulation', 'The steady flow of energy and warmth through the body.');
INSERT INTO library VALUES (4, 0, 'Conception Vessel', 'Nurture, receptivity and inner calm.');
INSERT INTO library VALUES (5, 0, 'Fascia', 'The supple web that holds the body together.');
INSERT INTO library VALUES (6, 0, 'Gall Bladder', 'Decisions, courage and clear judgement.');
INSERT INTO library VALUES (7, 0, 'Governing Vessel', 'Strength, uprightness and self-direction.');
INSERT INTO library VALUES (8, 0, 'Heart', 'Joy, love and connection.');
INSERT INTO library VALUES (9, 0, 'Joints', 'Flexibility and ease of movement.');
INSERT INTO library VALUES (10, 0, 'Kidney', 'Courage, deep reserves and trust in life.');
INSERT INTO library VALUES (11, 0, 'Large Intestine', 'Release of the past and clearing what is finished.');
INSERT INTO library VALUES (12, 0, 'Liver', 'Growth, planning and the smooth flow of feeling.');
INSERT INTO library VALUES (13, 0, 'Lung', 'Breath, grief and openness to new things.');
INSERT INTO library VALUES (14, 0, 'Lymph', 'Cleansing, protection and lightness.');
INSERT INTO library VALUES (15, 0, 'Nerves', 'Calm responses and a settled mind.');
INSERT INTO library VALUES (16, 0, 'Organs', 'Harmony and cooperation within the whole body.');
INSERT INTO library VALUES (17, 0, 'Small Intestine', 'Sorting what nourishes from what does not.');
INSERT INTO library VALUES (18, 0, 'Spleen', 'Care for self and others, and a clear mind.');
INSERT INTO library VALUES (19, 0, 'Stomach', 'Taking in and digesting life with ease.');
INSERT INTO library VALUES (20, 0, 'Triple Warmer', 'Balance between rest, activity and safety.');
INSERT INTO library VALUES (21, 1, 'Karma', 'Old patterns, forgiveness and fresh starts.');
INSERT INTO library VALUES (22, 1, 'Relationships', 'Closeness, trust and honest connection with others.');
INSERT INTO library VALUES (23, 1, 'Boundaries', 'Saying yes and no with kindness and clarity.');
INSERT INTO library VALUES (24, 1, 'Life Purpose', 'Direction, meaning and the courage to follow it.');

INSERT INTO item VALUES (101, 1, 'Oversensitivity', 'Small things in the environment feel overwhelming.', 'I feel safe and at ease in the world around me.');
INSERT INTO item VALUES (102, 1, 'Resistance', 'The body pushes away what it does not need to fear.', 'I welcome life with calm and trust.');
INSERT INTO item VALUES (103, 1, 'Irritation', 'Everyday contact leaves a sense of being on edge.', 'I am relaxed and comfortable in every season.');
INSERT INTO item VALUES (201, 2, 'Holding On', 'Old feelings are kept long after they have served.', 'I let go easily of what I no longer need.');
INSERT INTO item VALUES (202, 2, 'Restlessness', 'An inner pressure makes it hard to settle.', 'I am calm and my body is at peace.');
INSERT INTO item VALUES (203, 2, 'Fear of Change', 'New situations bring worry and tension.', 'I flow with change and feel secure.');
INSERT INTO item VALUES (301, 3, 'Cold Hands', 'Warmth does not reach every part of the body.', 'I feel warmth flowing freely through my body.');
INSERT INTO item VALUES (302, 3, 'Sluggishness', 'Energy feels slow and heavy during the day.', 'I am full of steady, gentle energy.');
INSERT INTO item VALUES (303, 3, 'Withdrawal', 'Connection with others feels blocked.', 'I share my warmth with the people around me.');
INSERT INTO item VALUES (401, 4, 'Self-Neglect', 'Caring for others comes before caring for oneself.', 'I nurture myself with love and patience.');
INSERT INTO item VALUES (402, 4, 'Insecurity', 'A sense of inner support is missing.', 'I feel held, supported and safe.');
INSERT INTO item VALUES (403, 4, 'Inner Unrest', 'The mind finds it hard to become still.', 'I rest in a deep and quiet calm.');
INSERT INTO item VALUES (501, 5, 'Tightness', 'The body feels bound and restricted.', 'I move with freedom and ease.');
INSERT INTO item VALUES (502, 5, 'Holding Tension', 'Stress is stored in the body long after it has passed.', 'I release tension and my body softens.');
INSERT INTO item VALUES (503, 5, 'Rigidity', 'Habits and routines feel hard to change.', 'I am supple in body and mind.');
INSERT INTO item VALUES (601, 6, 'Indecision', 'Choices feel hard to make and harder to keep.', 'I make clear decisions with confidence.');
INSERT INTO item VALUES (602, 6, 'Frustration', 'Plans that stall bring anger and impatience.', 'I meet obstacles with patience and clarity.');
INSERT INTO item VALUES (603, 6, 'Lack of Courage', 'Taking the first step feels too risky.', 'I act with courage and good judgement.');
INSERT INTO item VALUES (701, 7, 'Weak Willpower', 'Intentions fade before they are carried out.', 'I follow through on what matters to me.');
INSERT INTO item VALUES (702, 7, 'Lack of Support', 'It feels as if no one has your back.', 'I stand tall and I support myself.');
INSERT INTO item VALUES (703, 7, 'Low Confidence', 'Self-doubt holds back clear expression.', 'I trust myself and express who I am.');
INSERT INTO item VALUES (801, 8, 'Sadness', 'Joy feels distant and hard to reach.', 'I open my heart to joy every day.');
INSERT INTO item VALUES (802, 8, 'Loneliness', 'Connection with others feels thin.', 'I am loved and connected.');
INSERT INTO item VALUES (803, 8, 'Anxiety', 'The heart races with worry about what may come.', 'My heart is calm and at peace.');
INSERT INTO item VALUES (901, 9, 'Stiffness', 'Movement feels limited and effortful.', 'My body moves with ease and comfort.');
INSERT INTO item VALUES (902, 9, 'Inflexibility', 'Adapting to new views feels difficult.', 'I bend and adapt with grace.');
INSERT INTO item VALUES (903, 9, 'Burden', 'Responsibilities weigh heavily on the body.', 'I carry only what is mine, lightly.');
INSERT INTO item VALUES (1001, 10, 'Fear', 'A deep unease makes the future feel unsafe.', 'I trust life and I feel safe.');
INSERT INTO item VALUES (1002, 10, 'Exhaustion', 'Inner reserves feel used up.', 'I rest deeply and my energy renews itself.');
INSERT INTO item VALUES (1003, 10, 'Insecurity', 'Standing firm under pressure feels hard.', 'I am strong, steady and grounded.');
INSERT INTO item VALUES (1101, 11, 'Clinging to the Past', 'Old hurts are replayed again and again.', 'I release the past and live in the present.');
INSERT INTO item VALUES (1102, 11, 'Guilt', 'Past mistakes still feel heavy.', 'I forgive myself and move forward.');
INSERT INTO item VALUES (1103, 11, 'Stuckness', 'Things that are finished are hard to let go.', 'I clear space for new and good things.');
INSERT INTO item VALUES (1201, 12, 'Anger', 'Irritation rises quickly and lingers.', 'I express my feelings calmly and clearly.');
INSERT INTO item VALUES (1202, 12, 'Resentment', 'Old grievances are held close.', 'I let resentment go and feel free.');
INSERT INTO item VALUES (1203, 12, 'Lack of Direction', 'Plans feel vague and hard to start.', 'I plan my path and grow with ease.');
INSERT INTO item VALUES (1301, 13, 'Grief', 'Loss still sits heavily in the chest.', 'I honour my grief and breathe freely.');
INSERT INTO item VALUES (1302, 13, 'Shallow Breathing', 'Breath stays high and tight.', 'I breathe in deeply and fully.');
INSERT INTO item VALUES (1303, 13, 'Closed Off', 'New ideas and people are kept at a distance.', 'I am open to new experiences.');
INSERT INTO item VALUES (1401, 14, 'Heaviness', 'The body feels weighed down and slow.', 'I feel light and clear.');
INSERT INTO item VALUES (1402, 14, 'Congestion', 'Things feel blocked and unable to move on.', 'I let everything flow and cleanse.');
INSERT INTO item VALUES (1403, 14, 'Vulnerability', 'Defences feel low and easily worn down.', 'I am protected and resilient.');
INSERT INTO item VALUES (1501, 15, 'Nervousness', 'Small triggers set off strong reactions.', 'I respond to life with calm.');
INSERT INTO item VALUES (1502, 15, 'Overthinking', 'Thoughts race and will not settle.', 'My mind is quiet and focused.');
INSERT INTO item VALUES (1503, 15, 'Overwhelm', 'Too much input leaves the mind scattered.', 'I take one thing at a time with ease.');
INSERT INTO item VALUES (1601, 16, 'Imbalance', 'Parts of the body seem to work against each other.', 'Every part of me works in harmony.');
INSERT INTO item VALUES (1602, 16, 'Overload', 'The body feels strained by daily demands.', 'My body is strong and well supported.');
INSERT INTO item VALUES (1603, 16, 'Disconnection', 'Signals from the body go unheard.', 'I listen to my body with care.');
INSERT INTO item VALUES (1701, 17, 'Confusion', 'It is hard to tell what is good for you.', 'I know clearly what nourishes me.');
INSERT INTO item VALUES (1702, 17, 'Self-Doubt', 'Your own judgement feels unreliable.', 'I trust my inner sense of what is right.');
INSERT INTO item VALUES (1703, 17, 'Vulnerability to Hurt', 'Hurtful words are taken in too deeply.', 'I keep what helps me and let the rest pass.');
INSERT INTO item VALUES (1801, 18, 'Worry', 'Thoughts circle around problems without end.', 'I let worry go and feel at peace.');
INSERT INTO item VALUES (1802, 18, 'Overgiving', 'Caring for others leaves nothing for yourself.', 'I care for myself as well as I care for others.');
INSERT INTO item VALUES (1803, 18, 'Poor Focus', 'Concentration drifts and slips away.', 'My mind is clear and focused.');
INSERT INTO item VALUES (1901, 19, 'Nervous Stomach', 'Tension shows up in the belly.', 'I am relaxed and I digest life with ease.');
INSERT INTO item VALUES (1902, 19, 'Dissatisfaction', 'Nothing feels like quite enough.', 'I am content and grateful for what I have.');
INSERT INTO item VALUES (1903, 19, 'Taking Too Much On', 'New demands are accepted before they are considered.', 'I take in only what I can handle well.');
INSERT INTO item VALUES (2001, 20, 'Stress', 'The body stays on alert long after danger has passed.', 'I am safe, and I can relax now.');
INSERT INTO item VALUES (2002, 20, 'Imbalance', 'Rest and activity are out of rhythm.', 'I find a healthy balance every day.');
INSERT INTO item VALUES (2003, 20, 'Hypervigilance', 'Every change feels like a threat.', 'I meet change with a steady mind.');
INSERT INTO item VALUES (2101, 21, 'Repeating Patterns', 'The same difficult situations keep returning.', 'I learn from the past and choose a new way.');
INSERT INTO item VALUES (2102, 21, 'Unforgiveness', 'Old wrongs keep a hold on the present.', 'I forgive, and I am free.');
INSERT INTO item VALUES (2103, 21, 'Old Burdens', 'Weight from long ago still feels present.', 'I lay down what is not mine to carry.');
INSERT INTO item VALUES (2201, 22, 'Distrust', 'Letting others close feels unsafe.', 'I trust the people who are good for me.');
INSERT INTO item VALUES (2202, 22, 'Conflict', 'Disagreements turn into lasting tension.', 'I resolve differences with kindness.');
INSERT INTO item VALUES (2203, 22, 'Fear of Rejection', 'Showing your true self feels risky.', 'I am accepted and loved as I am.');
INSERT INTO item VALUES (2301, 23, 'People Pleasing', 'Saying yes comes easier than saying what you need.', 'I say no when I need to, with kindness.');
INSERT INTO item VALUES (2302, 23, 'Overwhelm by Others', 'Other people''s moods become your own.', 'I hold my own space with calm.');
INSERT INTO item VALUES (2303, 23, 'Guilt for Needs', 'Asking for what you need brings guilt.', 'My needs matter and I honour them.');
INSERT INTO item VALUES (2401, 24, 'Lack of Meaning', 'Daily life feels empty of purpose.', 'My life has meaning and direction.');
INSERT INTO item VALUES (2402, 24, 'Fear of Failure', 'The risk of failing stops you from trying.', 'I follow my path with courage.');
INSERT INTO item VALUES (2403, 24, 'Uncertainty', 'The next step is unclear.', 'I trust my path and take the next step.');

-- Other languages: same ids, English texts.
CREATE TABLE library_ar (lib_id INTEGER PRIMARY KEY, lib_stat INTEGER NOT NULL DEFAULT 0, lib_name TEXT, lib_des TEXT);
CREATE TABLE library_cns (lib_id INTEGER PRIMARY KEY, lib_stat INTEGER NOT NULL DEFAULT 0, lib_name TEXT, lib_des TEXT);
CREATE TABLE library_jp (lib_id INTEGER PRIMARY KEY, lib_stat INTEGER NOT NULL DEFAULT 0, lib_name TEXT, lib_des TEXT);
CREATE TABLE library_ru (lib_id INTEGER PRIMARY KEY, lib_stat INTEGER NOT NULL DEFAULT 0, lib_name TEXT, lib_des TEXT);
CREATE TABLE library_th (lib_id INTEGER PRIMARY KEY, lib_stat INTEGER NOT NULL DEFAULT 0, lib_name TEXT, lib_des TEXT);
INSERT INTO library_ar SELECT * FROM library;
INSERT INTO library_cns SELECT * FROM library;
INSERT INTO library_jp SELECT * FROM library;
INSERT INTO library_ru SELECT * FROM library;
INSERT INTO library_th SELECT * FROM library;

CREATE TABLE item_ar (item_id INTEGER PRIMARY KEY, lib_id INTEGER NOT NULL, item_name TEXT, item_issue TEXT, item_positive TEXT);
CREATE TABLE item_cns (item_id INTEGER PRIMARY KEY, lib_id INTEGER NOT NULL, item_name TEXT, item_issue TEXT, item_positive TEXT);
CREATE TABLE item_jp (item_id INTEGER PRIMARY KEY, lib_id INTEGER NOT NULL, item_name TEXT, item_issue TEXT, item_positive TEXT);
CREATE TABLE item_ru (item_id INTEGER PRIMARY KEY, lib_id INTEGER NOT NULL, item_name TEXT, item_issue TEXT, item_positive TEXT);
CREATE TABLE item_th (item_id INTEGER PRIMARY KEY, lib_id INTEGER NOT NULL, item_name TEXT, item_issue TEXT, item_positive TEXT);
INSERT INTO item_ar SELECT * FROM item;
INSERT INTO item_cns SELECT * FROM item;
INSERT INTO item_jp SELECT * FROM item;
INSERT INTO item_ru SELECT * FROM item;
INSERT INTO item_th SELECT * FROM item;

COMMIT;
